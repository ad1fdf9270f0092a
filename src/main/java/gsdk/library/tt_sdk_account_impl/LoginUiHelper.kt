package gsdk.library.tt_sdk_account_impl

import android.content.Context
import android.os.Bundle
import com.bytedance.ttgame.framework.module.util.CustomToast

/** Toasts and logs of the login screens. */
object LoginUiHelper {
    private const val TAG = "LoginUiHelper"

    @JvmStatic
    fun showToast(context: Context?, msg: String?) = CustomToast.showToast(context, msg)

    /** A platform authorization that no login follows: only logged. */
    @JvmStatic
    fun onSuccess(bundle: Bundle?) = AccountLogger.d(TAG, "authorization success: %s", bundle?.keySet() ?: "null")

    @JvmStatic
    fun onError(msg: String?) = AccountLogger.w(TAG, "authorization failed: %s", msg ?: "null")
}
