package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.sdk.module.account.api.ChainPermissionResponse
import com.bytedance.ttgame.sdk.module.account.api.FriendChainInfoResponse

/**
 * The current user's friend chain on a platform (by platform id), kept by the account server.
 * Failures come as the response with the SDK's code and the server's code and message as JSON.
 */
object FriendChainManager {

    @JvmStatic
    fun hasOpenFriendChainPermission(platformId: Int, callback: ICallback<ChainPermissionResponse>?) {
        val token = AccountServerCall.token()
            ?: return callback?.onFailed(AccountServerCall.failBody(ChainPermissionResponse(), AccountServerCall.notLoginError())) ?: Unit
        AccountServerCall.enqueue(AccountServerCall.api().hasOpenFriendChainPermission(true,
            mapOf("token" to token, "platform_id" to platformId)),
            { callback?.onSuccess(it) },
            { callback?.onFailed(AccountServerCall.failBody(ChainPermissionResponse(), it)) })
    }

    /** needOpen opens the chain first when it is not open yet; without it a closed chain fails. */
    @JvmStatic
    fun showFriendChainInfo(platformId: Int, needOpen: Boolean, callback: ICallback<FriendChainInfoResponse>?) {
        val token = AccountServerCall.token()
            ?: return callback?.onFailed(AccountServerCall.failBody(FriendChainInfoResponse(), AccountServerCall.notLoginError())) ?: Unit
        AccountServerCall.enqueue(AccountServerCall.api().showFriendChainInfo(true,
            mapOf("token" to token, "platform_id" to platformId, "need_open" to needOpen)),
            { callback?.onSuccess(it) },
            { callback?.onFailed(AccountServerCall.failBody(FriendChainInfoResponse(), it)) })
    }
}
