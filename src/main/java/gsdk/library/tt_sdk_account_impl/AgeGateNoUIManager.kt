package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.framework.module.util.SpUtil
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback

/**
 * The age gate switch and judgement. The account server keeps the switch and each user's birth
 * date; this device keeps the last switch value it set or heard, so queryAgeGateNoUI answers at once.
 */
object AgeGateNoUIManager {
    private const val TAG = "AgeGateNoUIManager"
    private const val KEY_AGE_GATE_OPEN = "age_gate_is_open"

    @JvmStatic
    fun queryAgeGateNoUI(): Boolean = SpUtil.getSharedPreferences(KEY_AGE_GATE_OPEN, context(), false)

    @JvmStatic
    fun modifyAgeGateNoUI(isOpen: Boolean) {
        SpUtil.setSharedPreferences(KEY_AGE_GATE_OPEN, isOpen, context())
        AccountServerCall.enqueue(AccountServerCall.api().modifyAgeGate(true, mapOf("is_open" to isOpen)),
            { AccountLogger.d(TAG, "modifyAgeGateNoUI -> %s", isOpen) },
            { AccountLogger.e(TAG, "modifyAgeGateNoUI -> fail: %s", it) })
    }

    /** Whether the current user still has to pass the gate, and the age on record (-1 for none). */
    @JvmStatic
    fun judgeAgeGateNoUI(callback: IAccountAgeGateCallback?) {
        val token = AccountServerCall.token() ?: return callback?.onFailed(AccountServerCall.notLoginError()) ?: Unit
        AccountServerCall.enqueue(AccountServerCall.api().judgeAgeGate(true, mapOf("token" to token)), {
            val data = it.data
            SpUtil.setSharedPreferences(KEY_AGE_GATE_OPEN, data?.isOpen == true, context())
            callback?.onSuccess(data?.needAgeGate == true, data?.age ?: -1)
        }, { callback?.onFailed(it) })
    }

    private fun context() = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
}
