/*
 * Builds flat JSON analytics events from name and value pairs and sends them through the main
 * internal service. Each public method fixes an event name and its keys. Nothing is sent when that
 * service isn't registered.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import org.json.JSONObject

/** The account module's analytics events, sent through IMainInternalService.sendLog. */
object AccountEventTracker {
    private fun send(event: String, vararg params: Pair<String, Any?>) {
        val json = JSONObject()
        // Null values are written as empty strings, so each event keeps all its keys;
        // JSONObject.put with null would drop the key.
        for ((k, v) in params) json.put(k, v ?: "")
        ModuleManager.getService(IMainInternalService::class.java)?.sendLog(event, json)
    }

    /** A login attempt starts. */
    @JvmStatic
    fun sendLogin(loginWay: String?, retryCount: Int, previousLoginWay: String?, isSwitch: Boolean, extra: String?, loginType: String?) =
        send("gsdk_account_login", "login_way" to loginWay, "retry_count" to retryCount,
            "previous_login_way" to previousLoginWay, "is_switch" to isSwitch, "extra" to extra, "login_type" to loginType)

    @JvmStatic
    fun sendLoginRes(code: String?, message: String?, loginWay: String?, loginMode: String?) =
        send("gsdk_account_login_result", "code" to code, "message" to message, "login_way" to loginWay, "login_mode" to loginMode)

    @JvmStatic
    fun sendLoginFail(loginWay: String?, code: String?, errorCode: Int, errorMsg: String?, detailErrorMsg: String?, logId: String?, loginType: String?) =
        send("gsdk_account_login_fail", "login_way" to loginWay, "code" to code, "error_code" to errorCode,
            "error_msg" to errorMsg, "detail_error_msg" to detailErrorMsg, "log_id" to logId, "login_type" to loginType)

    /** An account-code operation starts: create, inquiry or modify of its password. */
    @JvmStatic
    fun sendAccountCodeOperationStart(operation: String) = send(operation, "way" to "account_code")

    /** An email password operation starts, under the same labels as the account-code ones. */
    @JvmStatic
    fun setEmailPassword(operation: String) = send(operation, "way" to "email")

    /**
     * result is 0 for success and 1 for failure; event is the full name, such as
     * account_create_password_res from AccountCodeManager.
     */
    @JvmStatic
    fun sendAccountCodeOperationResult(event: String, success: Boolean, code: String?, message: String?) =
        send(event, "way" to "account_code", "result" to if (success) 0 else 1, "code" to code, "message" to message)

    /**
     * Same shape as the account-code result, with way set to email, so both flows can share one
     * event name and still be told apart.
     */
    @JvmStatic
    fun sendEmailOperationResult(event: String, success: Boolean, code: String?, message: String?) =
        send(event, "way" to "email", "result" to if (success) 0 else 1, "code" to code, "message" to message)

    @JvmStatic
    fun emailSendCodeResult(code: Int, message: String?, operation: String?) =
        send("gsdk_email_send_code_result", "code" to code, "message" to message, "operation" to operation)
}

/**
 * A second name for the same object; calls through either name reach the same methods.
 */
typealias AccountEventReporter = AccountEventTracker
