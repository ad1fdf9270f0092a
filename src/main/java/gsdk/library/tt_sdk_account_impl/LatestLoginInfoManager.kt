/*
 * Keeps a logged-in flag in the private "tt_game" shared preferences, and checks whether a given
 * account is the first entry in the stored account history. The preferences are opened on first
 * use through the main internal service's application context, so the flag methods need that
 * service to be registered before they run.
 */
package gsdk.library.tt_sdk_account_impl

import android.content.Context
import androidx.annotation.WorkerThread
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.database.api.UserInfoDao
import com.bytedance.ttgame.module.database.api.UserInfoData

object LatestLoginInfoManager {
    const val TAG = "TTLatestLoginInfoManager"

    private const val KEY_IS_LOGIN = "key_gsdk_account_is_login"

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls open the preferences
     * only once.
     */
    private val prefsLazy = lazy {
        ModuleManager.getService(IMainInternalService::class.java)!!
            .appContext.getSharedPreferences("tt_game", Context.MODE_PRIVATE)
    }

    /** 记录当前是否登录态*/
    @JvmStatic
    fun setGsdkAccountIsLogin(isLogin: Boolean) {
        AccountLogger.d(TAG, "setGsdkAccountIsLogin -> value:${isLogin}")
        // apply writes to disk asynchronously, but a read made right afterwards already sees the
        // new value in memory.
        prefsLazy.value.edit().putBoolean(KEY_IS_LOGIN, isLogin).apply()
    }

    /** 获取当前是否登录态*/
    @JvmStatic
    fun getGsdkAccountIsLogin(): Boolean {
        // This returns false when the key has never been written.
        return prefsLazy.value.getBoolean(KEY_IS_LOGIN, false)
    }

    /**
     * 是否是账号列表第一个账号
     */
    @JvmStatic
    @WorkerThread
    fun isDeleteFirstUserInfo(
        userInfoDao: UserInfoDao?,
        userInfoData: UserInfoData?
    ): Boolean {
        if (userInfoData == null || userInfoDao == null) {
            AccountLogger.d(
                TAG,
                "isDeleteFirstUserInfo -> userInfoData or UserInfoDao is null (${userInfoData}) (${userInfoDao}), return false"
            )
            return false
        }
        // A failing query is logged and treated like an empty history, so the method returns false
        // instead of throwing.
        val userInfoDataList: List<UserInfoData>? = try {
            userInfoDao.getHistoryAccountByThread()
        } catch (e: Exception) {
            AccountLogger.e(TAG, e.stackTraceToString())
            null
        }

        if (userInfoDataList.isNullOrEmpty()) {
            AccountLogger.d(
                TAG,
                "isDeleteFirstUserInfo -> userInfoDataList is null or empty, return false"
            )
            return false
        }

        // Only userId is compared. The order comes from getHistoryAccountByThread, so "first"
        // means whatever that query puts at index 0.
        val result = userInfoDataList[0].userId == userInfoData.userId
        AccountLogger.d(
            TAG,
            "isDeleteFirstUserInfo -> result:${result}"
        )
        return result
    }

}
