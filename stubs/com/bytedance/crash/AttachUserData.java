// Stand-in for the crash SDK's AttachUserData: extra fields a host app adds to crash reports.
package com.bytedance.crash;

import java.util.Map;

public interface AttachUserData {
    Map<String, String> getUserData(CrashType crashType);
}
