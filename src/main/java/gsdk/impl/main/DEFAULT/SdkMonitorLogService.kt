/*
 * Keeps monitor events, common logs and module info logs as named records in memory, and
 * last(name) returns the newest record with that name. CopyOnWriteArrayList lets any thread add
 * records while another iterates.
 */
package gsdk.impl.main.DEFAULT

import android.util.Log
import com.bytedance.ttgame.main.internal.sdkmonitor.IModuleLogger
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's own monitor log. Records are kept in memory in the order they came, where
 * [records] reads them back.
 */
class SdkMonitorLogService : ISdkMonitorLogService {
    class Record(val name: String, val data: JSONObject)

    val records = CopyOnWriteArrayList<Record>()

    override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        records.add(Record(serviceName, MainInternalService.monitorJson(category, metric, extra)))
    }

    override fun monitorCommonLog(logType: String, log: JSONObject?) {
        // A null log is stored as an empty object, so every record has data.
        records.add(Record(logType, log ?: JSONObject()))
    }

    override fun newModuleLogger(moduleName: String): IModuleLogger = object : IModuleLogger {
        override fun i(tag: String, msg: String) {
            Log.i(tag, msg)
            records.add(Record(moduleName, JSONObject().put("tag", tag).put("msg", msg)))
        }

        override fun d(tag: String, msg: String) {
            // Debug messages go only to logcat and are not recorded.
            Log.d(tag, msg)
        }
    }

    /**
     * Searches from the end, so of two records with one name the later wins; null if none matches.
     */
    fun last(name: String): JSONObject? = records.lastOrNull { it.name == name }?.data
}
