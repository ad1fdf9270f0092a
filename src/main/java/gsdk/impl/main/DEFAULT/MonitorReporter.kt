/*
 * Sends status monitor events. reportStatus puts the status into a category object and adds device
 * id, error code and message to an extra object only for STATUS_ERROR. It wraps that object under
 * "extra" and forwards the same payload to the main internal service and the SDK monitor log
 * service, skipping whichever is not registered.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONObject

object MonitorReporter {
    private const val KEY_STATUS = "status"
    private const val KEY_EXTRA = "extra"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ERROR_CODE = "error_code"
    private const val KEY_ERROR_MSG = "error_msg"

    /** success */
    const val STATUS_SUCCESS = 0

    /** error */
    const val STATUS_ERROR = 1

    const val ERROR_CODE_FAILED = -211007

    /**
     * report status
     * @see [STATUS_SUCCESS]
     * @see [STATUS_ERROR]
     */
    fun reportStatus(serviceName: String, status: Int, errorCode: Int? = null, errorMsg: String? = null) {
        val category = JSONObject().put(KEY_STATUS, status)
        val api = ModuleManager.getService(IMainInternalService::class.java)
        // This is null when the main internal service is absent, and JSONObject.put with a null
        // value stores nothing, so that key is simply left out.
        val deviceId = api?.deviceId
        val extra = JSONObject()
        // For STATUS_SUCCESS or any other value the extra object stays empty, so any error code or
        // message passed in is dropped.
        if (status == STATUS_ERROR) {
            extra.put(KEY_DEVICE_ID, deviceId)
            extra.put(KEY_ERROR_CODE, errorCode)
            extra.put(KEY_ERROR_MSG, errorMsg)
        }
        val vLog = JSONObject().put(KEY_EXTRA, extra)
        ModuleManager.getService(IMainInternalService::class.java)
            ?.monitorEvent(serviceName, category, null, vLog)
        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent(serviceName, category, null, vLog)
    }
}
