/*
 * Singleton entry point for email account actions: password login, sending a verification code,
 * registering with a code and resetting a password. Each public method validates its inputs first;
 * on failure it answers the callback, if given, at once with a local error code and a localized
 * message. Otherwise it stores the calling Activity in TuringVerifyImpl.verifyDialogActivity and
 * issues a request through the shared accountAPI, with a dedicated callback class handling the
 * reply. Password reset runs two requests in order: the code is checked first, then
 * EmailResetPasswordCallback uses the returned ticket to set the new password.
 */
package gsdk.library.tt_sdk_account_impl

import android.app.Activity

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.module.database.api.UserInfoData
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse

import gsdk.library.wrapper_account.ba
import gsdk.library.wrapper_account.fu
import gsdk.library.wrapper_utility.z

object EmailLoginManager {

    internal const val TAG = "EmailLoginManager"

    /**
     * Created once, on first use of the object, from the app context of IMainInternalService; the
     * !! throws if that service is not registered yet. While it is null, every request below is
     * skipped and no callback fires.
     */
    var accountAPI: ba? = ModuleManager.getService(IMainInternalService::class.java)!!
        .let {
            fu.createBDAccountApi(it.appContext)
        }

    fun emailLogin(activity: Activity?, emailAddress: String?, password: String?, callback: ICallback<UserInfoResponse>?) {
        AccountLogger.d(TAG, "start emailLogin")
        val loginWay = ModuleManager.getService(IGameSdkConfigService::class.java)!!.loginWay
        val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
        // The order of checks decides the code: a null or empty email or password gives -105063
        // with the param-null message; only when both are present does a password rejected by
        // verifyStringLength(8, 20, ...) give -105060.
        if (emailAddress.isNullOrEmpty() || password.isNullOrEmpty() || !InputVerifyUtils.verifyStringLength(8, 20, password)) {
            val errorMessage: String
            val errorCode: Int
            if (emailAddress.isNullOrEmpty() || password.isNullOrEmpty()) {
                errorMessage = context.resources.getString(R.string.gsdk_account_param_null)
                errorCode = -105063
            } else {
                errorMessage = context.resources.getString(R.string.gsdk_account_password_length_error_message)
                errorCode = -105060
            }
            // Validation failures are reported like server failures: auto-login off, the same two
            // events, and an error response whose errorCode is 0.
            ModuleManager.getService(IMainInternalService::class.java)!!.let {
                SpUtil.setSharedPreferences("is_auto_login", false, it.appContext)
            }
            AccountEventReporter.sendLoginRes(errorCode.toString(), errorMessage, loginWay, "normal")
            AccountEventReporter.sendLoginFail(PlatformNameUtil.getPlatformNameByUserType(UserTypeMapper.EMAIL), AccountResponseManager.CODE_AUTH_FAIL.toString(), errorCode, errorMessage, errorMessage, null, "home")
            callback?.onFailed(buildUserInfoResponse(errorCode, 0, errorMessage, "", UserInfoData()))
            return
        }
        // Stays set until EmailLoginCallback clears it at the start of either result method.
        TuringVerifyImpl.verifyDialogActivity = activity
        val startTime = System.currentTimeMillis()
        // The callback carries loginWay and startTime so it can report and time the outcome.
        accountAPI?.loginWithEmail(emailAddress, password, "", EmailLoginCallback(loginWay, context, callback, startTime))
    }

    fun emailSendCode(activity: Activity?, email: String?, emailType: Int?, iCallback: ICallback<GSDKError>?) {
        AccountLogger.d(TAG, "emailSendCode start")
        val operation: String
        val useType: Int
        // Maps the public emailType to the event operation name and the request's useType: 1 gives
        // "register"/1, 2 gives "modify_password"/4. Any other value, null included, fails with
        // -105999 before the email is checked.
        when (emailType) {
            1 -> {
                operation = "register"
                useType = 1
            }
            2 -> {
                operation = "modify_password"
                useType = 4
            }
            else -> {
                iCallback?.onFailed(GSDKError(-105999, "emailType illegal"))
                AccountEventReporter.emailSendCodeResult(-105999, "emailType illegal", "")
                return
            }
        }
        if (email.isNullOrEmpty()) {
            val errorMessage = ModuleManager.getService(IMainInternalService::class.java)!!.appContext.resources.getString(R.string.gsdk_account_param_null)
            val errorCode = -105063
            iCallback?.onFailed(GSDKError(errorCode, errorMessage))
            AccountEventReporter.emailSendCodeResult(errorCode, errorMessage, operation)
            return
        }
        val startTime = System.currentTimeMillis()
        TuringVerifyImpl.verifyDialogActivity = activity
        // The callback gets operation and emailType so its events and timings carry the same
        // labels as the early failures above.
        accountAPI?.emailSendCode(email, null, null, useType, 2, null, null, EmailSendCodeCallback(iCallback, operation, startTime, emailType))
    }

    fun emailRegisterAccount(activity: Activity?, email: String?, code: String?, emailPwd: String?, iCallback: ICallback<GSDKError>?) {
        AccountLogger.d(TAG, "emailRegisterAccount start")
        val appContext = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
        // Same check order as emailLogin but on email and code; the -105063 branch does not look
        // at the password, which only goes through the length check.
        if (email.isNullOrEmpty() || code.isNullOrEmpty() || !InputVerifyUtils.verifyStringLength(8, 20, emailPwd)) {
            val errorMessage: String
            val errorCode: Int
            if (email.isNullOrEmpty() || code.isNullOrEmpty()) {
                errorMessage = appContext.resources.getString(R.string.gsdk_account_param_null)
                errorCode = -105063
            } else {
                errorMessage = appContext.resources.getString(R.string.gsdk_account_password_length_error_message)
                errorCode = -105060
            }
            iCallback?.onFailed(GSDKError(errorCode, errorMessage))
            AccountEventReporter.sendEmailOperationResult("account_create_password_res", false, errorCode.toString(), errorMessage)
            return
        }
        TuringVerifyImpl.verifyDialogActivity = activity
        val extParams: Map<String, String> = mapOf("password" to z.j(emailPwd), "email_logic_type" to "2")
        val startTime = System.currentTimeMillis()
        // The 1 matches useType 1, which emailSendCode uses for the "register" operation.
        accountAPI?.emailRegisterVerify(email, code, 1, extParams, null, EmailRegisterCallback(iCallback, startTime, appContext))
    }

    /**
     * The callback is non-null here, so failures are delivered without a null check.
     */
    fun emailResetPassword(activity: Activity?, email: String?, code: String?, password: String?, iCallback: ICallback<GSDKError>) {
        AccountLogger.d(TAG, "emailResetPassword start")
        val appContext = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
        if (email.isNullOrEmpty() || code.isNullOrEmpty() || !InputVerifyUtils.verifyStringLength(8, 20, password)) {
            val errorMessage: String
            val errorCode: Int
            if (email.isNullOrEmpty() || code.isNullOrEmpty()) {
                errorMessage = appContext.resources.getString(R.string.gsdk_account_param_null)
                errorCode = -105063
            } else {
                errorMessage = appContext.resources.getString(R.string.gsdk_account_password_length_error_message)
                errorCode = -105060
            }
            iCallback.onFailed(GSDKError(errorCode, errorMessage))
            AccountEventReporter.sendEmailOperationResult("account_modify_password_res", false, errorCode.toString(), errorMessage)
            return
        }
        TuringVerifyImpl.verifyDialogActivity = activity
        val startTime = System.currentTimeMillis()
        // Only the code is checked now; the password waits in EmailResetPasswordCallback until the
        // check returns a ticket. Type 4 is the same value emailSendCode uses for
        // "modify_password".
        emailCheckCode(email, code, 4, EmailResetPasswordCallback(password, iCallback, startTime))
    }

    private fun emailCheckCode(email: String?, code: String?, type: Int, callback: ICallback<EmailCheckCodeResult>?) {
        accountAPI?.emailCheckCode(email, code, type, null, null, EmailCheckCodeCallback(callback))
    }

    /**
     * Marker type: EmailLoginCallback answers instances of it with only the user id and skips the
     * second login step.
     */
    interface UserInfoCallback : ICallback<UserInfoResponse>

    /**
     * Plain field packaging; failure callers pass the mapped or local code first and the raw
     * server code, or 0, second.
     */
    internal fun buildUserInfoResponse(code: Int, errorCode: Int, message: String?, errorMsg: String?, data: UserInfoData): UserInfoResponse {
        val response = UserInfoResponse()
        response.code = code
        response.errorCode = errorCode
        response.message = message
        response.errorMsg = errorMsg
        response.data = data
        return response
    }

}
