/*
 * Encrypts and decrypts UserInfoData tokens around reflective DAO calls with one AES key held in
 * memory. init must run before any encryptText or decryptText call, or requireKey throws; it loads
 * the Base64 key from preferences or generates and stores a 256-bit one. encrypt and decrypt
 * invoke the DAO method themselves and map UserInfoData arguments or results through copy() before
 * changing the token. Each stored value is the 12-byte IV followed by the GCM output, Base64
 * encoded.
 */
package gsdk.impl.main.DEFAULT

import android.content.Context
import android.util.Base64
import com.bytedance.ttgame.module.database.api.UserInfoData
import java.lang.reflect.Method
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the token of UserInfoData rows with AES-GCM. The key is made once per install and kept
 * in the app's private preferences.
 */
internal object DbCryptoHelper {
    private const val PREFS = "gsdk_db_crypto"
    private const val KEY_NAME = "aes_key"
    private const val IV_SIZE = 12

    @Volatile
    private var key: SecretKey? = null

    @Synchronized
    fun init(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = sp.getString(KEY_NAME, null)
        key = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                // commit writes synchronously, so the key is stored before any token is encrypted
                // with it.
                sp.edit().putString(KEY_NAME, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
    }

    /** Calls method on dao with every UserInfoData argument replaced by a copy with its token encrypted. */
    fun encrypt(method: Method?, args: Array<Any?>?, dao: Any) {
        val newArgs = args?.map { arg -> mapUserInfo(arg) { it.token = it.token?.let(::encryptText) } }
        // With null args the method is invoked with no arguments; a null method skips the call.
        if (newArgs == null) method?.invoke(dao) else method?.invoke(dao, *newArgs.toTypedArray())
    }

    /** Calls method on dao and returns its UserInfoData result(s) with the tokens decrypted. */
    fun decrypt(args: Array<Any?>?, method: Method?, dao: Any): Any? {
        val result = if (args == null) method?.invoke(dao) else method?.invoke(dao, *args)
        return mapUserInfo(result) { it.token = it.token?.let(::decryptText) }
    }

    /**
     * Lists are mapped element by element, recursively, so a List<UserInfoData> result is handled
     * like a single row; any other value, null included, passes through unchanged.
     */
    private fun mapUserInfo(value: Any?, change: (UserInfoData) -> Unit): Any? = when (value) {
        is UserInfoData -> value.copy().also(change)
        is List<*> -> value.map { mapUserInfo(it, change) }
        else -> value
    }

    fun encryptText(plain: String): String {
        // A fresh random IV per call, since GCM needs a distinct IV for each encryption under one
        // key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, requireKey(), GCMParameterSpec(128, iv))
        // The IV is prepended so decryptText can read it back: a 10-byte token gives 12 + 10 + 16
        // tag bytes = 38 bytes before Base64.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decryptText(encrypted: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, requireKey(), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        // doFinal throws when the tag doesn't match, for example for a value written under another
        // key.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private fun requireKey(): SecretKey = key ?: throw IllegalStateException("DbCryptoHelper.init was not called")
}
