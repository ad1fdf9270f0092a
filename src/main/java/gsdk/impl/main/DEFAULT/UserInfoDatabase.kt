/*
 * Opens the account history SQLite database and hands out a UserInfoDao whose calls pass through
 * DaoInvocationHandler to the SQLite implementation. getUserInfoDao initialises DbCryptoHelper
 * with the same app context before building the DAO, so the key exists before any token is read or
 * written. The DAO and its context are cached together under the object's lock, and a call with a
 * different application context rebuilds both. Rows are keyed by user_id, and reads return them
 * newest login first.
 */
package gsdk.impl.main.DEFAULT

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bytedance.ttgame.module.database.api.UserInfoDao
import com.bytedance.ttgame.module.database.api.UserInfoData
import java.lang.reflect.Proxy

/**
 * The account history database. The DAO is handed out behind DaoInvocationHandler, which encrypts
 * tokens on the way in and decrypts them on the way out.
 */
object UserInfoDatabase {
    const val DB_NAME = "gsdk_account.db"

    /**
     * Read and written only inside the synchronized getUserInfoDao, which keeps dao and daoContext
     * in step.
     */
    private var dao: UserInfoDao? = null
    private var daoContext: Context? = null

    /** One DAO per app context, so an SDK started again with another app opens that app's database. */
    @JvmStatic
    @Synchronized
    fun getUserInfoDao(context: Context): UserInfoDao {
        val appContext = context.applicationContext
        // An identity comparison, so an equal but distinct context object still rebuilds the DAO.
        dao?.takeIf { daoContext === appContext }?.let { return it }
        daoContext = appContext
        DbCryptoHelper.init(appContext)
        val impl = SqliteUserInfoDao(Helper(appContext))
        return (Proxy.newProxyInstance(
            UserInfoDao::class.java.classLoader,
            arrayOf(UserInfoDao::class.java),
            DaoInvocationHandler(impl)
        ) as UserInfoDao).also { dao = it }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE user_info (user_id INTEGER PRIMARY KEY, tt_user_id INTEGER, " +
                    "user_type INTEGER, token TEXT, nickname TEXT, avatar_url TEXT, login_time INTEGER)"
            )
        }

        /**
         * With the version fixed at 1, this is never called.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private class SqliteUserInfoDao(private val helper: SQLiteOpenHelper) : UserInfoDao {
        override fun saveUserInfo(userInfoData: UserInfoData) {
            val values = ContentValues().apply {
                put("user_id", userInfoData.userId)
                put("tt_user_id", userInfoData.ttUserId)
                put("user_type", userInfoData.userType)
                put("token", userInfoData.token)
                put("nickname", userInfoData.nickname)
                put("avatar_url", userInfoData.avatarUrl)
                put("login_time", userInfoData.loginTime)
            }
            // CONFLICT_REPLACE makes saving an existing user_id replace its row, so each account
            // appears once and a newer login_time moves it up the history.
            helper.writableDatabase.insertWithOnConflict("user_info", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /**
         * Every row, newest login first.
         */
        override fun getHistoryAccountByThread(): List<UserInfoData> =
            query(null, null)

        override fun getUserInfo(userId: Long): UserInfoData? =
            query("user_id = ?", arrayOf(userId.toString())).firstOrNull()

        override fun deleteUserInfo(userId: Long) {
            helper.writableDatabase.delete("user_info", "user_id = ?", arrayOf(userId.toString()))
        }

        private fun query(selection: String?, args: Array<String>?): List<UserInfoData> {
            helper.readableDatabase.query("user_info", null, selection, args, null, null, "login_time DESC")
                .use { c -> return generateSequence { if (c.moveToNext()) read(c) else null }.toList() }
        }

        private fun read(c: Cursor) = UserInfoData().apply {
            // getColumnIndexOrThrow throws on a missing column instead of returning -1 and failing
            // later in the cursor read.
            userId = c.getLong(c.getColumnIndexOrThrow("user_id"))
            ttUserId = c.getLong(c.getColumnIndexOrThrow("tt_user_id"))
            userType = c.getInt(c.getColumnIndexOrThrow("user_type"))
            token = c.getString(c.getColumnIndexOrThrow("token"))
            nickname = c.getString(c.getColumnIndexOrThrow("nickname"))
            avatarUrl = c.getString(c.getColumnIndexOrThrow("avatar_url"))
            loginTime = c.getLong(c.getColumnIndexOrThrow("login_time"))
        }
    }
}
