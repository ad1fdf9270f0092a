/*
 * Records an announcement request as a debug monitor event. requestAnnouncement builds a payload
 * with the region, the language and a fixed module tag. logMonitorEvent then sends it under one
 * event name to both monitor services, and the request is also written as an error-level Timber
 * line.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONObject
import timber.log.Timber

object DebugMonitor {

    private const val DEBUG_MONITOR_EVENT = "game_debug_monitor"

    private fun logMonitorEvent(obj: JSONObject) {
        val api = ModuleManager.getService(IMainInternalService::class.java)
        // The main internal service is asserted non-null, so if it is missing this throws before
        // the optional monitor log service is reached.
        api!!.monitorCommonLog(DEBUG_MONITOR_EVENT, obj)
        val service = ModuleManager.getService(ISdkMonitorLogService::class.java)
        service?.monitorCommonLog(DEBUG_MONITOR_EVENT, obj)
    }

    fun requestAnnouncement(region: String?, language: String?) {
        val obj = JSONObject()
        obj.put("game_region", region)
        obj.put("game_language", language)
        obj.put("module", "gsdk_notice")
        logMonitorEvent(obj)
        Timber.tag("notice_monitor").e("request announcement with $region, $language")
    }
}
