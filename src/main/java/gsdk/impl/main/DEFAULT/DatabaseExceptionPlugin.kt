/*
 * Decides whether an uncaught SQLite exception is claimed by this crash plugin. It returns true
 * only for full, can't-open or disk I/O errors raised off the main thread while external storage
 * reports no free space. When it returns true and a listener exists, the listener is also told on
 * a background executor.
 */
package gsdk.impl.main.DEFAULT

import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import com.bytedance.ttgame.core.scheduler.SchedulerService
import com.bytedance.ttgame.sdk.module.utils.DeviceInfo

class DatabaseExceptionPlugin(private val listener: ExceptionListener?) : CrashPlugin() {
    override val pluginName: String
        get() = "DatabaseExceptionPlugin"
    override val isEnabled: Boolean
        get() = true

    override fun handle(thread: Thread, e: Throwable): Boolean {
        if (e !is SQLiteException) {
            return false
        }
        if ("main" == thread.name) {
            return false
        }
        val availableSize = DeviceInfo.getAvailableExternalStorageSize()
        // Any positive free size means storage is not the cause, so the exception is left
        // unclaimed; only zero or negative sizes go on.
        if (availableSize > 0) {
            return false
        }

        val ret = (e is SQLiteFullException
                || e is SQLiteCantOpenDatabaseException
                || e is SQLiteDiskIOException
                )

        if (ret && listener != null) {
            SchedulerService.getInstance().getExecutor(SchedulerService.TYPE_BACKGROUND).execute {
                listener.onException(thread, e)
            }
        }
        return ret
    }

    interface ExceptionListener {
        fun onException(thread: Thread?, e: Throwable?)
    }
}
