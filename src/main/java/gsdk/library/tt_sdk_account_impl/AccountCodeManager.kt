/*
 * Runs the account-code server calls through AccountServerCall. Create, query and modify need the
 * current login token, while login sends only the code and password. Without a token, an operation
 * fails at once through fail with the not-logged-in error, and no request is sent. request and
 * fail both record the result event and answer the callback, so each path of the three operations
 * reports once.
 */
package gsdk.library.tt_sdk_account_impl

import android.app.Activity
import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.framework.module.callback.ICallback
import com.bytedance.ttgame.sdk.module.account.api.AuthorizeApi
import com.bytedance.ttgame.sdk.module.account.api.TTAccountCodeResult
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult
import gsdk.library.wrapper_utility.z

/**
 * The account code: a number the server gives the current account, which with its password logs
 * the account in (user type 100). Passwords travel encoded by z.j. Each operation's result is
 * tracked under its start label with "_res".
 */
object AccountCodeManager {

    @JvmStatic
    fun createAccountCode(accountPassword: String?, callback: ICallback<TTAccountCodeResult>?) {
        // fail returns Unit, so return fail(...) reports the failure and ends the function.
        val token = AccountServerCall.token() ?: return fail("account_create_password", AccountServerCall.notLoginError(), callback)
        request("account_create_password", AccountServerCall.api().createAccountCode(true,
            mapOf("token" to token, "password" to z.j(accountPassword))), callback)
    }

    @JvmStatic
    fun queryAccountCode(callback: ICallback<TTAccountCodeResult>?) {
        val token = AccountServerCall.token() ?: return fail("account_inquiry_password", AccountServerCall.notLoginError(), callback)
        request("account_inquiry_password", AccountServerCall.api().queryAccountCode(true, mapOf("token" to token)), callback)
    }

    @JvmStatic
    fun modifyAccountPassword(activity: Activity?, oldAccountPassword: String?, newAccountPassword: String?,
                              callback: ICallback<TTAccountCodeResult>?) {
        val token = AccountServerCall.token() ?: return fail("account_modify_password", AccountServerCall.notLoginError(), callback)
        request("account_modify_password", AccountServerCall.api().modifyAccountPassword(true, mapOf("token" to token,
            "old_password" to z.j(oldAccountPassword), "new_password" to z.j(newAccountPassword))), callback)
    }

    @JvmStatic
    fun accountCodeLogin(activity: Activity?, accountCode: String?, accountPassword: String?, callback: ICallback<TTUserInfoResult>?) {
        // The login result comes through AccountServerCall.login rather than request, so no
        // account-code _res event is sent here.
        AccountServerCall.login(AccountServerCall.api().accountCodeLogin(true, mapOf("account_code" to accountCode,
            "password" to z.j(accountPassword), "user_type" to UserTypeMapper.ACCOUNT_CODE)),
            UserTypeMapper.ACCOUNT_CODE, true, callback)
    }

    private fun request(operation: String, call: com.bytedance.retrofit2.Call<AuthorizeApi.ExtraResponse>,
                        callback: ICallback<TTAccountCodeResult>?) {
        AccountServerCall.enqueue(call, {
            AccountEventTracker.sendAccountCodeOperationResult(operation + "_res", true, "0", "success")
            // A body without data still counts as success, with a null account code.
            callback?.onSuccess(TTAccountCodeResult(GSDKError(0, "success"), it.data?.accountCode))
        }, { fail(operation, it, callback) })
    }

    private fun fail(operation: String, error: GSDKError, callback: ICallback<TTAccountCodeResult>?) {
        // Operation account_inquiry_password gives the event account_inquiry_password_res, with
        // the extra error code sent as a string.
        AccountEventTracker.sendAccountCodeOperationResult(operation + "_res", false, error.extraErrorCode.toString(), error.message)
        callback?.onFailed(TTAccountCodeResult(error, null))
    }
}
