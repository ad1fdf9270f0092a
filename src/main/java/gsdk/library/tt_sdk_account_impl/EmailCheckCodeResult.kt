/*
 * Pairs a nullable string result, null by default, with a required GSDKError.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.GSDKError

data class EmailCheckCodeResult(
    val ticket: String? = null,
    val gsdkError: GSDKError
)
