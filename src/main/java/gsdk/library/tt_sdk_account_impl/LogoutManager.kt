/*
 * Logs the current account out through the account service, or reports success at once when nobody
 * is logged in, then tells an optional listener the outcome. On success it refreshes the app log's
 * custom headers and reports the result through LoginStateReporter. On failure it shows the error
 * message as a toast and reports the error code and message instead. Services are fetched from
 * ModuleManager each time they are needed, and the account and main-service lookups are asserted
 * non-null with !!, so a missing service throws.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.rocketapi.account.IAccountCallback
import com.bytedance.ttgame.rocketapi.account.IAccountService
import com.bytedance.ttgame.rocketapi.account.UserInfoResult
import gsdk.library.wrapper_account.ToastHelper

object LogoutManager {
    const val TAG: String = "LogoutManager"

    interface LogoutListener {
        fun logoutFailed()
        fun logoutSuccess()
    }

    @JvmStatic
    fun judgeLogout(listener: LogoutListener?) {
        //重复退出判断，若未登录则直接回调退出成功
        if (ModuleManager.getService(IAccountService::class.java)!!.isLogin) {
            val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
            LOG.d(TAG, "judgeLogout -> current state is login, start logout action")
            ModuleManager.getService(IAccountService::class.java)!!
                .logout(context, object : IAccountCallback<UserInfoResult> {
                    override fun onSuccess(result: UserInfoResult?) {
                        LOG.d(TAG, "judgeLogout -> logout success")
                        // Uses ?. here, unlike the !! lookups above, so a missing main service
                        // skips the header refresh instead of throwing.
                        ModuleManager.getService(IMainInternalService::class.java)
                            ?.appLogUpdateCustomHeaders()
                        LoginStateReporter.sendSwitchLoginLogoutCurrentResult(true, null, null)
                        listener?.logoutSuccess()
                    }

                    override fun onFailed(exception: UserInfoResult?) {
                        LOG.d(TAG, "judgeLogout -> logout fail, error info: %s", exception ?: "null")
                        val errorMessage = exception?.gsdkError?.extraErrorMessage
                        ToastHelper.showToast(context, errorMessage)
                        // The error code is passed on as a string, or as null when the result or
                        // its error is null.
                        LoginStateReporter.sendSwitchLoginLogoutCurrentResult(
                            false,
                            exception?.gsdkError?.extraErrorCode?.toString(),
                            exception?.gsdkError?.extraErrorMessage
                        )
                        listener?.logoutFailed()
                    }
                })
        } else {
            LOG.d(TAG, "judgeLogout -> no logout")
            listener?.logoutSuccess()
        }
    }
}
