/*
 * Thin wrappers over Android Log; info runs String.format only when arguments are given, so a
 * message containing % but no arguments is logged as written.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.util.Log;

public class PayLogger {
    public static void info(String tag, String message, Object... args) {
        Log.i(tag, args.length == 0 ? message : String.format(message, args));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
