/*
 * Delivers the result of the registration request from EmailLoginManager.emailRegisterAccount as a
 * GSDKError to an optional callback, after clearing TuringVerifyImpl.verifyDialogActivity. Success
 * and both failure paths also send an account_create_password_res event and report to
 * LogoutMonitor with flow marker 1; EmailResetPasswordCallback uses 2 in the same calls.
 */
package gsdk.library.tt_sdk_account_impl

import android.content.Context
import android.util.Log

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.module.account.impl.R

import gsdk.library.wrapper_account.bm
import gsdk.library.wrapper_account.jl
import gsdk.library.wrapper_account.lv

class EmailRegisterCallback(private val callback: ICallback<GSDKError>?,
        private val startTime: Long,
        private val appContext: Context) : lv() {
    override fun onSuccess(response: bm<jl?>?) {
        AccountLogger.d(EmailLoginManager.TAG, "emailRegisterAccount onSuccess:" + response?.success)
        TuringVerifyImpl.verifyDialogActivity = null
        if (response?.success == true) {
            callback?.onSuccess(GSDKError(0, "success"))
            AccountEventReporter.sendEmailOperationResult("account_create_password_res", true, "0", "success")
            LogoutMonitor.emailSetPasswordSuccess(System.currentTimeMillis() - startTime, 1)
        } else {
            // Server-side failure: the code is mapped through getEmailRegisterAccountErrorGCode
            // while the raw code and detail message travel alongside; -100999 is used when the
            // reply or its error is null.
            callback?.onFailed(GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(response?.error
                        ?: -100999), response?.errorMsg, response?.error
                        ?: -100999, response?.mDetailErrorMsg))
            AccountEventReporter.sendEmailOperationResult("account_create_password_res", false, (response?.error ?: -100999).toString(), response?.errorMsg)
            LogoutMonitor.emailSetPasswordFail(response?.error ?: -100999, response?.errorMsg ?: "fail", 1)
        }
    }

    override fun onError(response: bm<jl?>?, errorCode: Int) {
        AccountLogger.d(EmailLoginManager.TAG, "emailRegisterAccount onError:$errorCode,msg:" + response?.errorMsg)
        TuringVerifyImpl.verifyDialogActivity = null
        Log.e("emailRegisterAccount", "onError:$errorCode")
        // The network-error text substitution applies to the callback's message only; the event
        // and LogoutMonitor still get the raw server message or "fail".
        var errorMessage: String = response?.errorMsg ?: ""
        if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(errorCode)) {
            errorMessage = appContext.resources.getString(R.string.gsdk_account_network_error)
        }
        callback?.onFailed(GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(errorCode), errorMessage, errorCode, response
                ?.mDetailErrorMsg))
        AccountEventReporter.sendEmailOperationResult("account_create_password_res", false, errorCode
                .toString(), response?.errorMsg)
        LogoutMonitor.emailSetPasswordFail(errorCode, response?.errorMsg?: "fail", 1)
    }
}
