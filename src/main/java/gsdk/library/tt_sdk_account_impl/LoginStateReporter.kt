package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import org.json.JSONObject

/** Reports the outcome of logging the current account out before a switch or login. */
object LoginStateReporter {
    @JvmStatic
    fun sendSwitchLoginLogoutCurrentResult(success: Boolean, errorCode: String?, errorMessage: String?) {
        val params = JSONObject().put("result", if (success) 0 else 1)
            .put("error_code", errorCode ?: "").put("error_msg", errorMessage ?: "")
        ModuleManager.getService(IMainInternalService::class.java)?.sendLog("gsdk_switch_login_logout_current", params)
    }
}
