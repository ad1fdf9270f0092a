// Stand-in for the crash SDK's CrashType: the kinds of crash a report can be about.
package com.bytedance.crash;

public enum CrashType {
    JAVA, LAUNCH, NATIVE
}
