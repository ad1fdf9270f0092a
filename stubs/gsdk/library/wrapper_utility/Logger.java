// Stand-in for the SDK utility library's logger: a small replacement writing to android.util.Log.
package gsdk.library.wrapper_utility;

import android.util.Log;

public final class Logger {

    private static final String TAG = "gsdk";

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }
}
