/*
 * Moves a visitor that was saved as JSON in the "tt_game" preferences into the account history
 * table. It then deletes the preference key whether or not the move worked, so later calls stop at
 * the first read.
 */
package gsdk.library.tt_sdk_account_impl

import android.content.Context
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.database.api.UserInfoData
import com.google.gson.Gson

/**
 * Older versions kept the visitor only in the "tt_game" preferences, under "visitor_user_info"
 * as JSON; it moves into the account history once.
 */
object VisitorCompatHelper {
    private const val TAG = "VisitorCompatHelper"
    private const val KEY_OLD_VISITOR = "visitor_user_info"

    @JvmStatic
    fun compatOldVersionVisitor() {
        val context = ModuleManager.getService(IMainInternalService::class.java)!!.appContext
        val prefs = context.getSharedPreferences("tt_game", Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_OLD_VISITOR, null) ?: return
        try {
            val visitor = Gson().fromJson(json, UserInfoData::class.java)
            val store = LoginAccountStore()
            // A zero user id, or an id already in the table, is skipped, so an existing history
            // entry is never overwritten.
            if (visitor != null && visitor.userId != 0L && store.dao.getUserInfo(visitor.userId) == null) {
                visitor.userType = UserTypeMapper.VISITOR
                // The visitor is saved straight through the dao rather than through
                // saveLoginAccount, so it keeps the loginTime stored in its JSON.
                store.dao.saveUserInfo(visitor)
            }
        } catch (e: Exception) {
            // Unparsable JSON is only logged, and the key is still removed below.
            AccountLogger.w(TAG, "compatOldVersionVisitor -> %s", e)
        }
        prefs.edit().remove(KEY_OLD_VISITOR).apply()
    }
}
