/*
 * Turns the reply to an email verification-code check into an EmailCheckCodeResult and passes it
 * to an optional caller callback. EmailLoginManager.emailResetPassword uses it to feed
 * EmailResetPasswordCallback. Success requires the reply's success flag to be true and carries its
 * ticket. Every failure gets its code from
 * AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode, with -100999 used when the reply or
 * its error code is null.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.account.impl.R

import gsdk.library.wrapper_account.cf
import gsdk.library.wrapper_account.ec

class EmailCheckCodeCallback(private val callback: ICallback<EmailCheckCodeResult>?) : cf() {
    override fun onSuccess(data: ec?) {
        if (data?.success == true) {
            val result = EmailCheckCodeResult(data.ticket, GSDKError(0, "success"))
            callback?.onSuccess(result)
        } else {
            val result = EmailCheckCodeResult(gsdkError = GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(data
                    ?.error ?: -100999), data?.errorMsg, data?.error
                    ?: -100999, data?.mDetailErrorMsg))
            callback?.onFailed(result)
        }
    }

    override fun onError(data: ec?, errorCode: Int) {
        var errorMessage: String = data?.errorMsg ?: ""
        // An empty server message is replaced by the localized network-error string only when
        // isPassportNetError accepts the code; any other empty message stays empty.
        if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(errorCode)) {
            errorMessage = ModuleManager.getService(IMainInternalService::class.java)!!
                    .appContext.resources.getString(R.string.gsdk_account_network_error)
        }
        val result = EmailCheckCodeResult(gsdkError = GSDKError(AccountErrorCodeMapper.getEmailRegisterAccountErrorGCode(errorCode), errorMessage, errorCode, data?.mDetailErrorMsg))
        callback?.onFailed(result)
    }
}
