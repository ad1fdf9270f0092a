package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.account.api.ReleaseGuestResult

/**
 * Releases the logged-in visitor: the server deletes it (and refuses a user that is not a
 * visitor), then processResult removes it from this device.
 */
object ReleaseGuestManager {

    fun startReleaseGuest(callback: ICallback<ReleaseGuestResult>) {
        val user = AccountResponseManager.getInstance().ttUserInfo
        val token = AccountServerCall.token()
        if (user == null || token == null) {
            callback.onFailed(ReleaseGuestResult(AccountServerCall.notLoginError(), 0))
            return
        }
        AccountServerCall.enqueue(AccountServerCall.api().releaseGuest(true, mapOf("token" to token)), {
            callback.onSuccess(ReleaseGuestResult(GSDKError(0, "success"), it.data?.userId ?: user.userId))
        }, { callback.onFailed(ReleaseGuestResult(it, user.userId)) })
    }

    /** The released visitor leaves the history and, when it is the current user, the login. */
    fun processResult(result: ReleaseGuestResult, callback: ICallback<ReleaseGuestResult>) {
        LoginAccountStore().deleteLoginAccount(result.userId)
        if (AccountResponseManager.getInstance().ttUserInfo?.userId == result.userId) {
            AccountResponseManager.getInstance().ttUserInfo = null
            LatestLoginInfoManager.setGsdkAccountIsLogin(false)
            SpUtil.setSharedPreferences("is_auto_login", false,
                ModuleManager.getService(IMainInternalService::class.java)!!.appContext)
        }
        callback.onSuccess(result)
    }
}
