/*
 * Second half of the password reset: receives the EmailCheckCodeResult from EmailCheckCodeCallback
 * and, on success, sends the new password with that result's ticket through
 * EmailLoginManager.accountAPI. The anonymous callback reports success or failure to the non-null
 * caller callback, an account_modify_password_res event and LogoutMonitor with flow marker 2. A
 * failed code check ends the flow without a second request.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.account.impl.R

import gsdk.library.wrapper_account.fc
import gsdk.library.wrapper_account.db

class EmailResetPasswordCallback(private val password: String?, private val callback: ICallback<GSDKError>,
        private val startTime: Long) :
        ICallback<EmailCheckCodeResult> {

    override fun onSuccess(emailCheckCodeResult: EmailCheckCodeResult) {
        // If accountAPI is null, no request is sent, the caller callback is not invoked and
        // verifyDialogActivity stays set.
        EmailLoginManager.accountAPI?.emailTicketResetPassword(password, emailCheckCodeResult
                .ticket, null, null, object : db() {
            override fun onSuccess(data: fc?) {
                TuringVerifyImpl.verifyDialogActivity = null
                if (data?.success == true) {
                    callback.onSuccess(GSDKError(0, "success"))
                    AccountEventReporter.sendEmailOperationResult("account_modify_password_res", true, "0", "success")
                    LogoutMonitor.emailSetPasswordSuccess(System.currentTimeMillis() - startTime, 2)
                } else {
                    // Failure codes go through the registration mapper,
                    // getEmailRegisterAccountErrorGCode, as in EmailCheckCodeCallback; -100999 is
                    // used when the reply or its error is null.
                    callback.onFailed(GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(data?.error
                                ?: -100999), data?.errorMsg, data?.error
                                ?: -100999, data?.mDetailErrorMsg))
                    AccountEventReporter.sendEmailOperationResult("account_modify_password_res", false, (data?.error ?: -100999).toString(), data?.errorMsg)
                    LogoutMonitor.emailSetPasswordFail(data?.error ?: -100999, data?.errorMsg ?: "fail", 2)
                }
            }

            override fun onError(response: fc?, errorCode: Int) {
                TuringVerifyImpl.verifyDialogActivity = null
                var errorMessage: String = response?.errorMsg ?: ""
                // Network-error text replaces an empty message only for the callback; the event
                // keeps the raw message.
                if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(errorCode)) {
                    errorMessage = ModuleManager.getService(IMainInternalService::class.java)!!
                            .appContext.resources.getString(R.string.gsdk_account_network_error)
                }
                callback.onFailed(GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(errorCode), errorMessage, errorCode, response?.mDetailErrorMsg))
                AccountEventReporter.sendEmailOperationResult("account_modify_password_res", false, errorCode.toString(), response?.errorMsg)
                LogoutMonitor.emailSetPasswordFail(errorCode, response?.errorMsg?: "fail", 2)
            }
        })
    }

    /**
     * Forwards the already-built GSDKError unchanged; the event and monitor use its extraErrorCode
     * and extraErrorMessage rather than its main code.
     */
    override fun onFailed(exception: EmailCheckCodeResult) {
        TuringVerifyImpl.verifyDialogActivity = null
        callback.onFailed(exception.gsdkError)
        AccountEventReporter.sendEmailOperationResult("account_modify_password_res", false, exception.gsdkError.extraErrorCode.toString(),
                exception.gsdkError.extraErrorMessage.toString())
        LogoutMonitor.emailSetPasswordFail(exception.gsdkError.extraErrorCode, exception.gsdkError.extraErrorMessage, 2)
    }
}
