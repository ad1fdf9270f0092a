// Stand-in for the AppLog analytics SDK's device registration: the device id is made once on the
// device and kept in private preferences instead of being assigned by the log server.
package gsdk.library.wrapper_applog;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class AppLogDeviceInfo {
    private static String deviceId;
    private static String installId;

    private AppLogDeviceInfo() {
    }

    static synchronized void register(Context context) {
        SharedPreferences sp = context.getSharedPreferences("applog_device", Context.MODE_PRIVATE);
        if (!sp.contains("device_id")) {
            sp.edit().putString("device_id", newId()).putString("install_id", newId()).apply();
        }
        if (deviceId == null) {
            deviceId = sp.getString("device_id", null);
        }
        installId = sp.getString("install_id", null);
    }

    private static String newId() {
        return String.valueOf(1_000_000_000_000_000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 8_000_000_000_000_000_000L);
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized String getServerDeviceId() {
        return deviceId;
    }

    public static synchronized String getInstallId() {
        return installId;
    }

    public static synchronized void setDeviceId(String id) {
        deviceId = id;
    }
}
