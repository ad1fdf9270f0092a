/*
 * Reports the outcome of a verification-code send started by EmailLoginManager.emailSendCode. Both
 * result methods clear TuringVerifyImpl.verifyDialogActivity, then notify the optional callback,
 * emit emailSendCodeResult tagged with operation, and pass emailType to LogoutMonitor. Only
 * success records the time since startTime.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.account.impl.R

import gsdk.library.wrapper_account.bm
import gsdk.library.wrapper_account.jm
import gsdk.library.wrapper_account.lw

internal class EmailSendCodeCallback(private val callback: ICallback<GSDKError>?,
                                     private val operation: String,
                                     private val startTime: Long,
                                     private val emailType: Int?) : lw() {
    override fun onSuccess(response: bm<jm?>?) {
        AccountLogger.d(EmailLoginManager.TAG, "emailSendCode onSuccess,code:" + response?.success)
        TuringVerifyImpl.verifyDialogActivity = null
        if (response?.success == true) {
            callback?.onSuccess(GSDKError(0, "success"))
            AccountEventReporter.emailSendCodeResult(0, "success", operation)
            LogoutMonitor.emailSendCodeSuccess(System.currentTimeMillis() - startTime, emailType)
        } else {
            // Unlike onError, this branch does not map the code: the raw server error becomes the
            // main code and mDetailErrorCode the detail code, each falling back to -100999 when
            // null.
            callback?.onFailed(GSDKError
                   (response?.error ?: -100999, response?.errorMsg, response
                        ?.mDetailErrorCode ?: -100999, response?.mDetailErrorMsg))
            AccountEventReporter.emailSendCodeResult(response?.error ?: -100999, response?.errorMsg
                        ?: "fail", operation)
            LogoutMonitor.emailSendCodeFail(response?.error ?: -100999,
                    response?.errorMsg?: "fail", emailType)
        }
    }

    override fun onError(response: bm<jm?>?, errorCode: Int) {
        AccountLogger.d(EmailLoginManager.TAG, "emailSendCode onError,code:$errorCode")
        TuringVerifyImpl.verifyDialogActivity = null
        var errorMessage: String = response?.errorMsg ?: ""
        // An empty message becomes the localized network-error text only if isPassportNetError
        // accepts the code; the code itself goes through getEmailCodeErrorGCode, a different
        // mapper from the registration and reset flows.
        if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(errorCode)) {
            errorMessage = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
                    .resources.getString(R.string.gsdk_account_network_error)
        }
        callback?.onFailed(GSDKError(AccountErrorCodeMapper.getEmailCodeErrorGCode(errorCode), errorMessage, errorCode, response
                ?.mDetailErrorMsg))
        // Events and metrics receive the raw message, or "fail" when it is null, not the
        // substituted text.
        AccountEventReporter.emailSendCodeResult(errorCode, response?.errorMsg?: "fail", operation)
        LogoutMonitor.emailSendCodeFail(errorCode, response?.errorMsg?: "fail", emailType)
    }
}
