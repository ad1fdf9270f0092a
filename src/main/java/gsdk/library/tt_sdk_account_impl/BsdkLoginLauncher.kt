/*
 * Logs the passport SDK's stored login in to the game account server. The no-argument entry reads
 * PassportAccountStore and, without a login and session key, reports CODE_NOT_LOGIN
 * asynchronously; otherwise it calls the four-argument overload as an Email login. That overload
 * tracks the attempt, sends a login-scene accountRequest with the passport user id and session
 * key, and on success stores and saves the user before calling back. Both outcomes of the
 * no-argument entry are posted on the default EventBus as LoginStatusEvent type 6.
 */
package gsdk.library.tt_sdk_account_impl

import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.Resource
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.module.database.api.UserInfoData
import com.bytedance.ttgame.sdk.module.account.api.LoginStatusEvent
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse
import gsdk.library.wrapper_account.PassportAccountStore
import org.greenrobot.eventbus.EventBus

/** Logs a passport login (its user id and session key) in to the game's account server. */
object BsdkLoginLauncher {

    /** Uses the passport's current login; the result is posted as LoginStatusEvent type 6. */
    @JvmStatic
    fun startToBsdkLogin() {
        // Success and failure take the same path, because toResult tells them apart by the
        // response code.
        val callback = object : ICallback<UserInfoResponse> {
            override fun onSuccess(result: UserInfoResponse) = post(result)
            override fun onFailed(result: UserInfoResponse) = post(result)

            private fun post(result: UserInfoResponse) = EventBus.getDefault()
                .post(LoginStatusEvent(6, AccountResponseManager.getInstance().toResult(result)))
        }
        val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
        val passport = PassportAccountStore.instance(context)
        // A null session key counts as logged out even when the login flag is set.
        if (!passport.isLogin || passport.sessionKey == null) {
            // Posted like every other answer, so the caller's callback is in place when it arrives.
            Handler(Looper.getMainLooper()).post {
                callback.onFailed(UserInfoResponse().apply {
                    code = AccountServerCall.CODE_NOT_LOGIN
                    message = context.getString(R.string.gsdk_account_not_login)
                    // Empty data matches the failure path of the overload below.
                    data = UserInfoData()
                })
            }
            return
        }
        val data = UserInfoData().apply {
            ttUserId = passport.userId
            token = passport.sessionKey
        }
        // Passport logins always go as LoginPlatform.Email with login type home.
        startToBsdkLogin(LoginPlatform.Email, callback, data, "home")
    }

    @JvmStatic
    fun startToBsdkLogin(platform: LoginPlatform, callback: ICallback<UserInfoResponse>?, passportInfo: UserInfoData, loginType: String?) {
        val loginWay = platform.platformName
        AccountEventTracker.sendLogin(loginWay, 0, "", false, "", loginType)
        LoginSceneReportManager.loginCostStart(loginWay)
        // SCENE_LOGIN means accountRequest never binds, whichever user is current; the passport
        // user id is sent as text.
        AccountResponseManager.getInstance().accountRequest(UserTypeMapper.getUserType(platform),
            passportInfo.ttUserId.toString(), passportInfo.token, AccountResponseManager.SCENE_LOGIN) { resource ->
            if (resource.status == Resource.Status.LOADING) return@accountRequest
            val response = resource.data ?: AccountResponseManager.networkError(resource.message)
            val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
            if (resource.status == Resource.Status.SUCCESS && response.isSuccess && response.data != null) {
                // The passport user id replaces the server's value before the user is stored, so
                // the current user and saved history carry it.
                response.data.ttUserId = passportInfo.ttUserId
                AccountResponseManager.getInstance().onLoginSuccess(response.data, true)
                SpUtil.setSharedPreferences("is_auto_login", true, context)
                LoginSceneReportManager.reportLoginSuccess(loginWay)
                LoginSceneReportManager.loginCostEnd(loginWay)
                AccountEventTracker.sendLoginRes("0", "success", loginWay, "normal")
                callback?.onSuccess(response)
            } else {
                SpUtil.setSharedPreferences("is_auto_login", false, context)
                LoginSceneReportManager.reportLoginFail(loginWay)
                AccountEventTracker.sendLoginRes(response.code.toString(), response.message, loginWay, "normal")
                // Failures in this overload always deliver non-null data.
                if (response.data == null) response.data = UserInfoData()
                callback?.onFailed(response)
            }
        }
    }
}

typealias BsdkLoginHelper = BsdkLoginLauncher
