/*
 * Handles the server reply to an email/password login started by EmailLoginManager.emailLogin. A
 * successful reply either answers a UserInfoCallback directly with just the user id, or continues
 * into BsdkLoginHelper and forwards the outcome of that second step. A failed reply or a transport
 * error turns off auto-login, reports through AccountEventReporter and LogoutMonitor, and hands an
 * error UserInfoResponse to the caller. Each result method first clears
 * TuringVerifyImpl.verifyDialogActivity, which the manager set just before the request.
 */
package gsdk.library.tt_sdk_account_impl

import android.content.Context

import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.module.database.api.UserInfoData
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse

import gsdk.library.wrapper_account.bm
import gsdk.library.wrapper_account.jj
import gsdk.library.wrapper_account.lt

/**
 * loginWay only feeds sendLoginRes; appContext supplies the network-error string on the
 * server-failure path; startTime is the request start used to time a successful login.
 */
internal class EmailLoginCallback(private val loginWay: String?, private val appContext: Context,
                                  private val callback: ICallback<UserInfoResponse>?,
                                  private val startTime: Long) : lt() {
    override fun onSuccess(response: bm<jj?>?) {
        AccountLogger.d(EmailLoginManager.TAG, "emailLogin -> onSuccess:" + response?.success)
        TuringVerifyImpl.verifyDialogActivity = null
        if (response?.success == true) {
            // UserInfoCallback callers get a response holding only ttUserId and skip the second
            // login step; mobileObj!! throws if a successful reply lacks it.
            if (callback is EmailLoginManager.UserInfoCallback) {
                val userInfoData = UserInfoData()
                userInfoData.ttUserId = response.mobileObj!!.userInfo.userId
                callback.onSuccess(EmailLoginManager.buildUserInfoResponse(0, 0, "success", "success", userInfoData))
            } else {
                //login to bsdk
                BsdkLoginHelper.startToBsdkLogin(LoginPlatform.Email, object : ICallback<UserInfoResponse> {
                    // The second step's codes and messages are copied into a fresh response;
                    // elapsed time since startTime is recorded only here, after that step
                    // succeeds.
                    override fun onSuccess(result: UserInfoResponse) {
                        callback?.onSuccess(EmailLoginManager
                                .buildUserInfoResponse(result.code, result.detailErrorCode, result.message, result.detailErrorMsg, result.data))
                        LogoutMonitor.emailLoginSuccess(System
                                .currentTimeMillis() - startTime)
                    }

                    override fun onFailed(exception: UserInfoResponse) {
                        callback?.onFailed(EmailLoginManager
                                .buildUserInfoResponse(exception.code, exception.detailErrorCode, exception.message, exception.detailErrorMsg, exception.data))
                        LogoutMonitor.emailLoginFail(exception.errorCode, exception.errorMsg, "bsdk_fail")
                    }
                }, AccountResponseManager.getInstance().adaptPassport(response.mobileObj?.userInfo), "home")
            }
        } else {
            AccountLogger.d(EmailLoginManager.TAG, "emailLogin -> onError,errorCode:" + response?.error + ", errorMsg:" + response?.errorMsg)
            ModuleManager.getService(IMainInternalService::class.java)!!.let {
                SpUtil.setSharedPreferences("is_auto_login", false, it.appContext)
            }
            // A null or empty server message becomes the localized network-error text only when
            // isPassportNetError accepts the code, with -100999 used for a null reply;
            // sendLoginRes below still reports the raw server message.
            var errorMessage: String = response?.errorMsg ?: ""
            if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(response?.error
                            ?: -100999)) {
                errorMessage = appContext.resources.getString(R.string.gsdk_account_network_error)
            }
            AccountEventReporter.sendLoginRes((response?.error ?: -100999).toString(),
                    response?.errorMsg, loginWay, "normal")
            AccountEventReporter.sendLoginFail(PlatformNameUtil.getPlatformNameByUserType(UserTypeMapper.EMAIL), AccountResponseManager.CODE_AUTH_FAIL.toString(), response?.error
                    ?: -100999, response?.errorMsg, response?.mDetailErrorMsg,
                        response?.logId, "home")
            // code gets the mapped value while errorCode keeps the raw server code, e.g. a reply
            // with error 1234 yields code = getEmailLoginErrorGCode(1234) and errorCode = 1234,
            // plus an empty UserInfoData.
            callback?.onFailed(EmailLoginManager.buildUserInfoResponse(AccountErrorCodeMapper
                            .getEmailLoginErrorGCode(response?.error ?: -100999), response?.error
                            ?: -100999, errorMessage, response?.mDetailErrorMsg,
                            UserInfoData()))

            LogoutMonitor.emailLoginFail(response?.error ?: -100999, response?.errorMsg?:
                                "fail","passport_fail")
        }
    }

    /**
     * Transport-level failure mirrors the server-failure branch but uses the supplied errorCode,
     * fetches the context from ModuleManager, and sends the substituted message to both event
     * calls instead of the raw one.
     */
    override fun onError(response: bm<jj?>?, errorCode: Int) {
        TuringVerifyImpl.verifyDialogActivity = null
        AccountLogger.d(EmailLoginManager.TAG, "emailLogin -> onError,errorCode:$errorCode, errorMsg:" + response?.errorMsg)
        ModuleManager.getService(IMainInternalService::class.java)!!.let {
            SpUtil.setSharedPreferences("is_auto_login", false, it.appContext)
        }
        var errorMessage: String = response?.errorMsg ?: ""
        if (errorMessage.isNullOrEmpty() && AccountErrorCodeMapper.isPassportNetError(errorCode)) {
            errorMessage = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
                    .resources.getString(R.string.gsdk_account_network_error)
        }

        AccountEventReporter.sendLoginRes(errorCode.toString(), errorMessage, loginWay, "normal")
        AccountEventReporter.sendLoginFail(PlatformNameUtil.getPlatformNameByUserType(UserTypeMapper.EMAIL), AccountResponseManager.CODE_AUTH_FAIL.toString(), errorCode
                , errorMessage, response?.mDetailErrorMsg, response?.logId, "home")
        callback?.onFailed(EmailLoginManager.buildUserInfoResponse(AccountErrorCodeMapper.getEmailLoginErrorGCode
                    (errorCode), errorCode, errorMessage, response?.mDetailErrorMsg, UserInfoData()))

        LogoutMonitor.emailLoginFail(errorCode, response?.errorMsg?: "fail",
                "passport_fail")
    }
}
