/*
 * Sends debug messages to logcat under the given tag.
 */
package gsdk.impl.main.DEFAULT

import android.util.Log

object DebugLog {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
