/*
 * Sends each Logger call to Android's Log at the matching priority, always under one fixed tag so
 * all output can be filtered together.
 */
package gsdk.impl.core.DEFAULT

import android.util.Log

class LuffyLogger : Logger {

    private val TAG = "Luffy"

    override fun debug(content: String) {
        Log.d(TAG, content)
    }

    override fun error(content: String) {
        Log.e(TAG, content)
    }

    override fun info(content: String) {
        Log.i(TAG, content)
    }

    override fun warn(content: String) {
        Log.w(TAG, content)
    }

    override fun verbose(content: String) {
        Log.v(TAG, content)
    }
}
