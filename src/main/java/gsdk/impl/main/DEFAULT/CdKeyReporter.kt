/*
 * Sends one monitor event per call to the SDK monitor log service under a fixed service name. The
 * status goes in as the category, and for errors only, the error code and message are nested under
 * an extra object.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONObject

object CdKeyReporter {
    private const val SERVICE_NAME = "gsdk_cdkey_service"
    private const val KEY_STATUS = "status"
    private const val KEY_EXTRA = "extra"
    private const val KEY_ERROR_CODE = "error_code"
    private const val KEY_ERROR_MSG = "error_msg"

    const val STATUS_OK = 0
    const val STATUS_ERROR = 1

    fun reportStatus(status: Int, errorCode: Int? = null, errorMsg: String? = null) {
        val service: ISdkMonitorLogService =
            ModuleManager.getService(ISdkMonitorLogService::class.java)!!
        val category = JSONObject()
            .put(KEY_STATUS, status)

        val extra = JSONObject()

        // For any other status, including STATUS_OK, the extra object stays empty and errorCode
        // and errorMsg are ignored; with org.json, a null value here leaves that key out.
        if (status == STATUS_ERROR) {
            extra.put(KEY_ERROR_CODE, errorCode)
            extra.put(KEY_ERROR_MSG, errorMsg)
        }

        val extraJson = JSONObject().put(KEY_EXTRA, extra)
        service.monitorEvent(SERVICE_NAME, category, null, extraJson)
    }
}
