/*
 * Tells the server that the current account is logging out and that its token should be expired,
 * then reports the outcome to the caller's callback and to LogoutMonitor. The method reads the
 * stored user from AccountResponseManager, builds a parameter map, and enqueues an asynchronous
 * call through a Retrofit instance created for the BSDK server URL. Results arrive on the Retrofit
 * callback. A body with code 0 goes to onSuccess together with the elapsed time. A rejected body
 * or a transport failure is reshaped so that its message is a JSON string holding the extra error
 * code and message, and is then handed to onFailed.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.Callback
import com.bytedance.retrofit2.SsResponse
import com.bytedance.ttgame.base.BaseResponse
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.sdk.module.account.api.AccountManagementApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping
import gsdk.library.wrapper_applog.AppLogDeviceInfo
import org.json.JSONObject
import timber.log.Timber

/**
 * 登出Manager:专门处理登出相关
 */
object AccountLogoutManager {

    /**
     * 通知服务端退出登录
     *
     * @param callback 通知服务端退出登录接口回调
     */
    fun logoutAndSetTokenExpired(callback: ICallback<BaseResponse>?) {
        val params = HashMap<String, Any>()
        val ttUserInfo =
            AccountResponseManager.getInstance().getTTUserInfo()
        // Without a logged-in user there is no token to expire, so no request is sent. The caller
        // gets CODE_NOT_LOGIN with a localized message, which is null if the main service or its
        // context is unavailable.
        if (ttUserInfo == null) {
            val errorResponse = BaseResponse()
            errorResponse.code = AccountServerCall.CODE_NOT_LOGIN
            errorResponse.message = (ModuleManager.getService(IMainInternalService::class.java))
                ?.appContext?.resources?.getString(R.string.gsdk_account_not_login)
            callback?.onFailed(errorResponse)
            return
        }
        params["user_type"] = ttUserInfo.userType
        params["token"] = ttUserInfo.token
        params["logout_did"] = AppLogDeviceInfo.getServerDeviceId()
        params["login_way"] = ttUserInfo.loginWay
        params["trigger_way"] = 0
        val service = ModuleManager.getService(IRetrofitService::class.java)
        val requestCall = service!!
            .createNewRetrofit(ChannelConstants.BSDK_SERVER_URL)
            .create(
                AccountManagementApi::class.java
            )
            .logoutAndSetTokenExpired(
                true,
                params
            )
        // This is captured before enqueue so that the success branch can report the round-trip
        // time in milliseconds.
        val startTime = System.currentTimeMillis()
        requestCall.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(
                call: Call<BaseResponse>?,
                response: SsResponse<BaseResponse>?
            ) {
                // Any of four conditions counts as failure: no response, an unsuccessful HTTP
                // status, an empty body, or a body whose code is not 0. For example, an HTTP 200
                // response carrying code 1 still takes this branch.
                if (response == null || !response.isSuccessful || response.body() == null || response.body()!!.code != 0) {

                    Timber.tag("gsdk")
                        .d("logoutAndSetTokenExpired fail:" + response?.body()?.code + "," + response?.body()?.message)
                    // When a body exists it is changed in place. With no body, failBody is null,
                    // so onFailed receives null and the monitor falls back to SERVER_ERROR.
                    val failBody = response?.body()?.also { badBody ->
                        val extraErrorMsg = JSONObject().also { json ->
                            json.put("extraErrorCode", badBody.code)
                            json.put("extraErrorMessage", badBody.message)
                        }
                        // The JSON is built before the code is converted, so extraErrorCode keeps
                        // the server's original code. For example, code 5 with message "m" becomes
                        // the message {"extraErrorCode":5,"extraErrorMessage":"m"}, and code
                        // becomes whatever convertServerErrorCode(5) returns.
                        badBody.message = extraErrorMsg.toString()
                        badBody.code =
                            ServerErrorCodeMapping.convertServerErrorCode(badBody.code)
                    }
                    callback?.onFailed(failBody)
                    LogoutMonitor.logoutTokenExpiredFailMonitor(
                        failBody?.code ?: ServerErrorCodeMapping.SERVER_ERROR,
                        failBody?.message
                    )
                    return
                }
                // Reaching here means the body is non-null and its code is 0.
                callback?.onSuccess(response.body())
                val mills = System.currentTimeMillis() - startTime
                LogoutMonitor.logoutTokenExpiredSuccessMonitor(mills)

            }

            override fun onFailure(
                call: Call<BaseResponse>?,
                t: Throwable?
            ) {
                // The throwable's own message is preferred; the localized network-error string is
                // used only when that message is null.
                val errorMsg = t?.message
                    ?: (ModuleManager.getService(IMainInternalService::class.java)
                        ?.appContext?.resources?.getString(R.string.gsdk_account_network_error))
                // ttUserInfo is captured from the enclosing call, so the user id logged here
                // belongs to the user who was logged in when the request started.
                LogoutMonitor.logoutDeviceFailMonitor(
                    AccountResponseManager.CODE_NETWORK,
                    errorMsg, ttUserInfo.userId
                )
                // Transport failures use AccountErrorResponse with CODE_NETWORK. Its JSON message
                // always carries -3000 as extraErrorCode, unlike the server path, which carries
                // the server's own code.
                val errorBody = AccountErrorResponse()
                errorBody.code = AccountResponseManager.CODE_NETWORK
                val extraErrorMsg = JSONObject().also { json ->
                    json.put(
                        "extraErrorCode",
                        -3000
                    )
                    json.put("extraErrorMessage", errorMsg)
                }
                errorBody.message = extraErrorMsg.toString()
                callback?.onFailed(errorBody)
                Timber.tag("gsdk")
                    .d("logoutAndSetTokenExpired fail:" + t?.message)
                LogoutMonitor.logoutTokenExpiredFailMonitor(
                    errorBody.code,
                    errorBody.message
                )
            }
        })
    }
}
