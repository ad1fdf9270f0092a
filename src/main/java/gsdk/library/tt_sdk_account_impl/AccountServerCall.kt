/*
 * Shared plumbing for the account server jobs and for logins from a prepared call. Jobs that need
 * a user read the token through token() and fail early with notLoginError when it is null; the
 * others build their call from api() and run it through enqueue, which resolves it into either the
 * typed body or a GSDKError. failBody packs such an error into a BaseResponse for callbacks that
 * only take response types. login runs the call through AccountResponseManager.request and updates
 * the current user, auto-login flag, events and monitors from the answer.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.Callback
import com.bytedance.retrofit2.SsResponse
import com.bytedance.ttgame.base.BaseResponse
import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.main.internal.net.Resource
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.sdk.module.account.api.AuthorizeApi
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping
import org.json.JSONObject

/**
 * Requests to the account server for the code, visitor release, friend chain and age gate jobs.
 * A server error becomes GSDKError(mapped code, message, server code, message); no answer becomes
 * GSDKError(-103001, network text, -3000, reason).
 */
internal object AccountServerCall {
    /**
     * Reported without any request when token() is null.
     */
    const val CODE_NOT_LOGIN = -109800

    /**
     * A new client is built on every call; the !! throws when no retrofit service is registered.
     */
    @JvmStatic
    fun api(): AuthorizeApi = ModuleManager.getService(IRetrofitService::class.java)!!
        .createNewRetrofit(ChannelConstants.BSDK_SERVER_URL).create(AuthorizeApi::class.java)

    /** The current user's token, or null when nobody is logged in. */
    @JvmStatic
    fun token(): String? = AccountResponseManager.getInstance().ttUserInfo?.token?.takeIf { it.isNotEmpty() }

    /**
     * The message comes from app resources, so it is null when the main service has no context.
     */
    @JvmStatic
    fun notLoginError() = GSDKError(CODE_NOT_LOGIN, string(R.string.gsdk_account_not_login))

    /**
     * Only one of onSuccess or onFailed runs per call, and onSuccess only for a body whose code is
     * 0.
     */
    @JvmStatic
    fun <T : BaseResponse> enqueue(call: Call<T>, onSuccess: (T) -> Unit, onFailed: (GSDKError) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>?, response: SsResponse<T>?) {
                val body = response?.body()
                when {
                    // A missing body is treated as no answer, with the HTTP status, or -1 without
                    // a response, as the reason.
                    body == null -> onFailed(networkError("HTTP " + (response?.code() ?: -1)))
                    body.code == 0 -> onSuccess(body)
                    else -> onFailed(GSDKError(ServerErrorCodeMapping.convertServerErrorCode(body.code),
                        body.message, body.code, body.message))
                }
            }

            // A null throwable or message leaves the reason null.
            override fun onFailure(call: Call<T>?, t: Throwable?) = onFailed(networkError(t?.message))
        })
    }

    /** The BaseResponse form of a failure: the SDK's code, and the server's pair as JSON in message. */
    @JvmStatic
    fun <T : BaseResponse> failBody(body: T, error: GSDKError): T {
        // Overwrites the given body's code and message; AccountServiceImpl.toError reads these two
        // JSON keys back out of a message.
        body.code = error.code
        body.message = JSONObject().put("extraErrorCode", error.extraErrorCode)
            .put("extraErrorMessage", error.extraErrorMessage).toString()
        return body
    }

    /**
     * Logs in with the answer of call under userType: on success the user becomes the current
     * one (saved first in the history when saveAccount), with the login events of other ways.
     */
    @JvmStatic
    fun login(call: Call<UserInfoResponse>, userType: Int, saveAccount: Boolean, callback: ICallback<TTUserInfoResult>?) {
        // loginWay and startTime are fixed before the call, so the monitor reports the whole
        // request time.
        val loginWay = PlatformNameUtils.getPlatformNameByUserType(userType)
        val startTime = System.currentTimeMillis()
        AccountResponseManager.request(call) { resource ->
            if (resource.status == Resource.Status.LOADING) return@request
            // An ERROR resource has no data, so a network response is rebuilt from its message to
            // give the trackers a code and message.
            val response = resource.data ?: AccountResponseManager.networkError(resource.message)
            val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
            val result = AccountResponseManager.getInstance().toResult(response)
            // Success needs a SUCCESS resource, a successful body and user data; a successful
            // answer without data is reported as a failure.
            if (resource.status == Resource.Status.SUCCESS && response.isSuccess && response.data != null) {
                AccountResponseManager.getInstance().onLoginSuccess(response.data, saveAccount)
                // is_auto_login follows the latest outcome: true here, false on any failure below.
                SpUtil.setSharedPreferences("is_auto_login", true, context)
                AccountEventTracker.sendLoginRes("0", "success", loginWay, "normal")
                LogoutMonitor.authLoginSuccessMonitor(response.data.userId, loginWay, System.currentTimeMillis() - startTime)
                callback?.onSuccess(result)
            } else {
                SpUtil.setSharedPreferences("is_auto_login", false, context)
                AccountEventTracker.sendLoginRes(response.code.toString(), response.message, loginWay, "normal")
                // The failure event gets both the mapped code and the server's own errorCode and
                // messages.
                AccountEventTracker.sendLoginFail(loginWay, response.code.toString(), response.errorCode,
                    response.errorMsg, response.detailErrorMsg, null, "home")
                LogoutMonitor.authLoginFailMonitor(response.code, response.errorCode.toString(), response.message, loginWay, "bsdk_fail")
                callback?.onFailed(result)
            }
        }
    }

    private fun networkError(reason: String?) =
        GSDKError(AccountResponseManager.CODE_NETWORK, string(R.string.gsdk_account_network_error), -3000, reason)

    private fun string(id: Int): String? =
        ModuleManager.getService(IMainInternalService::class.java)?.appContext?.getString(id)
}
