/*
 * Shows a date picker dialog for the current user and sends the chosen date to the account server
 * through AccountServerCall. Without a token it fails at once and shows nothing. OK dismisses
 * without cancelling, so the cancel listener fires only for the cancel button or back.
 */
package gsdk.library.tt_sdk_account_impl

import android.app.Activity
import android.app.AlertDialog
import android.widget.DatePicker
import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.module.account.impl.R
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback
import java.util.Locale

/**
 * The age gate dialog: asks for the birth date, which the account server records for the current
 * user and answers with the age and whether it passes. Closing the dialog reports -102801.
 */
object AgeGateUIManager {

    @JvmStatic
    fun ageGateWithUI(activity: Activity, callback: IAgeGateCallback?) {
        val token = AccountServerCall.token()
        if (token == null) {
            callback?.onFailed(AccountServerCall.notLoginError())
            return
        }
        val picker = DatePicker(activity)
        // Dates after now cannot be picked.
        picker.maxDate = System.currentTimeMillis()
        AlertDialog.Builder(activity)
            .setTitle(R.string.gsdk_account_age_gate_title)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val birthday = String.format(Locale.US, "%04d-%02d-%02d", picker.year, picker.month + 1, picker.dayOfMonth)
                // The birthday built just before uses US digits and the zero-based picker month
                // plus one, so 5 March 2000 is sent as 2000-03-05; a missing age in the answer is
                // reported as -1.
                AccountServerCall.enqueue(AccountServerCall.api().uploadBirthday(true, mapOf("token" to token, "birthday" to birthday)),
                    { callback?.onSuccess(it.data?.age ?: -1, it.data?.passed == true) },
                    { callback?.onFailed(it) })
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { callback?.onFailed(GSDKError(AccountResponseManager.CODE_CANCEL, "cancel")) }
            .show()
    }
}
