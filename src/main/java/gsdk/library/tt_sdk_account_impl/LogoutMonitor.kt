/*
 * Builds and sends monitor events for phone, third-party and email logins, visitor binds,
 * token-expiry and device logouts, and email code and password operations. Each public method
 * fixes a service name and passes its arguments to the private monitor. monitor packs them into
 * the category, metric and extra JSON objects that the internal service takes. Every success
 * method passes a duration and every failure method passes null, so failure events carry an empty
 * metric. No event is sent when the internal service lookup gives null.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import org.json.JSONObject

/**
 * Monitor events of logins, binds, logout and the email operations, sent through
 * IMainInternalService.monitorEvent: status 0 success, 1 failure; durations in ms as metric.
 */
object LogoutMonitor {
    /**
     * The extra pairs are written in order, and a repeated key keeps its last value, because
     * JSONObject.put overwrites.
     */
    private fun monitor(service: String, success: Boolean, duration: Long?, vararg extra: Pair<String, Any?>) {
        val category = JSONObject().put("status", if (success) 0 else 1)
        val metric = JSONObject()
        // The metric stays an empty object when no duration is given.
        if (duration != null) metric.put("duration", duration)
        val extraJson = JSONObject()
        // JSONObject.put removes a key whose value is null, so null becomes "" to keep every named
        // key in the event.
        for ((k, v) in extra) extraJson.put(k, v ?: "")
        // The safe call skips the send when the service lookup gives null.
        ModuleManager.getService(IMainInternalService::class.java)?.monitorEvent(service, category, metric, extraJson)
    }

    @JvmStatic
    fun phonePasswordLoginSuccessMonitor(userId: Long, duration: Long) =
        monitor("gsdk_phone_password_login", true, duration, "user_id" to userId)

    /**
     * errorCode is the numeric error and code the server's code string; both go into extra with
     * message and failType.
     */
    @JvmStatic
    fun phonePasswordLoginFailMonitor(errorCode: Int, code: String?, message: String?, failType: String?) =
        monitor("gsdk_phone_password_login", false, null, "error_code" to errorCode, "code" to code, "message" to message, "fail_type" to failType)

    @JvmStatic
    fun phoneCodeLoginSuccessMonitor(userId: Long, duration: Long) =
        monitor("gsdk_phone_code_login", true, duration, "user_id" to userId)

    @JvmStatic
    fun phoneCodeLoginFailMonitor(errorCode: Int, code: String?, message: String?, failType: String?) =
        monitor("gsdk_phone_code_login", false, null, "error_code" to errorCode, "code" to code, "message" to message, "fail_type" to failType)

    @JvmStatic
    fun authLoginSuccessMonitor(userId: Long, loginWay: String?, duration: Long) =
        monitor("gsdk_auth_login", true, duration, "user_id" to userId, "login_way" to loginWay)

    /**
     * LastAccountLoginManager calls this on a failed token login with the fail type
     * "token_login_fail".
     */
    @JvmStatic
    fun authLoginFailMonitor(errorCode: Int, code: String?, message: String?, loginWay: String?, failType: String?) =
        monitor("gsdk_auth_login", false, null, "error_code" to errorCode, "code" to code, "message" to message,
            "login_way" to loginWay, "fail_type" to failType)

    @JvmStatic
    fun authVisitorBindSuccessMonitor(userId: Long, bindWay: String?, duration: Long) =
        monitor("gsdk_visitor_bind", true, duration, "user_id" to userId, "bind_way" to bindWay)

    /**
     * Unlike the login failures, code here is an Int.
     */
    @JvmStatic
    fun authVisitorBindFailMonitor(errorCode: Int, code: Int, message: String?, bindWay: String?) =
        monitor("gsdk_visitor_bind", false, null, "error_code" to errorCode, "code" to code, "message" to message, "bind_way" to bindWay)

    @JvmStatic
    fun logoutTokenExpiredSuccessMonitor(duration: Long) = monitor("gsdk_logout_token_expired", true, duration)

    @JvmStatic
    fun logoutTokenExpiredFailMonitor(errorCode: Int, message: String?) =
        monitor("gsdk_logout_token_expired", false, null, "error_code" to errorCode, "message" to message)

    /**
     * Device logout has only a failure event, and it carries the user id in extra.
     */
    @JvmStatic
    fun logoutDeviceFailMonitor(errorCode: Int, message: String?, userId: Long) =
        monitor("gsdk_logout_device", false, null, "error_code" to errorCode, "message" to message, "user_id" to userId)

    @JvmStatic
    fun emailLoginSuccess(duration: Long) = monitor("gsdk_email_login", true, duration)

    @JvmStatic
    fun emailLoginFail(errorCode: Int, message: String?, failType: String?) =
        monitor("gsdk_email_login", false, null, "error_code" to errorCode, "message" to message, "fail_type" to failType)

    @JvmStatic
    fun emailSendCodeSuccess(duration: Long, emailType: Int?) =
        monitor("gsdk_email_send_code", true, duration, "email_type" to emailType)

    @JvmStatic
    fun emailSendCodeFail(errorCode: Int, message: String?, emailType: Int?) =
        monitor("gsdk_email_send_code", false, null, "error_code" to errorCode, "message" to message, "email_type" to emailType)

    /** kind 1: set at registration, 2: reset. */
    @JvmStatic
    fun emailSetPasswordSuccess(duration: Long, kind: Int) =
        monitor("gsdk_email_set_password", true, duration, "kind" to kind)

    /**
     * kind takes the same 1 and 2 as emailSetPasswordSuccess.
     */
    @JvmStatic
    fun emailSetPasswordFail(errorCode: Int, message: String?, kind: Int) =
        monitor("gsdk_email_set_password", false, null, "error_code" to errorCode, "message" to message, "kind" to kind)
}
