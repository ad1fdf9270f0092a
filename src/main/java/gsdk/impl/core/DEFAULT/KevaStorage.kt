/*
 * Implements KeyValueStorage on Keva. init starts Keva and opens the listed repos up front. Every
 * get and put call looks the repo up by name with Keva.getRepo and forwards the key and default or
 * value unchanged, turning putX into storeX, remove into erase and clear into clear. A repo not
 * listed at init is still reached through the same Keva.getRepo lookup on first use.
 */
package gsdk.impl.core.DEFAULT

import android.content.Context
import com.bytedance.keva.Keva
import java.util.concurrent.Executor

/**
 * Key-value storage on Keva: each repo is a Keva repo, so change listeners registered on it hear
 * every write made here.
 */
class KevaStorage : KeyValueStorage {
    override fun init(context: Context, repos: List<String>?, executor: Executor) {
        // Keva must be initialised before the repo lookups below or any other call.
        Keva.init(context)
        // A null list skips opening repos up front.
        repos?.forEach { Keva.getRepo(it) }
    }

    /**
     * Returns a new HashMap of the repo's entries, so later writes do not change a map already
     * handed out.
     */
    override fun getMap(repo: String): Map<String, Any> = HashMap(Keva.getRepo(repo).all)

    override fun getString(repo: String, key: String, defValue: String?): String? =
        Keva.getRepo(repo).getString(key, defValue)

    override fun getInt(repo: String, key: String, defValue: Int): Int = Keva.getRepo(repo).getInt(key, defValue)

    override fun getLong(repo: String, key: String, defValue: Long): Long = Keva.getRepo(repo).getLong(key, defValue)

    override fun getFloat(repo: String, key: String, defValue: Float): Float =
        Keva.getRepo(repo).getFloat(key, defValue)

    override fun getBoolean(repo: String, key: String, defValue: Boolean): Boolean =
        Keva.getRepo(repo).getBoolean(key, defValue)

    override fun getBytes(repo: String, key: String, defValue: ByteArray): ByteArray =
        Keva.getRepo(repo).getBytes(key, defValue)

    override fun getStringSet(repo: String, key: String, defValues: Set<String>): Set<String> =
        Keva.getRepo(repo).getStringSet(key, defValues)

    /**
     * storeString receives the value unchanged, including null.
     */
    override fun putString(repo: String, key: String, value: String?) = Keva.getRepo(repo).storeString(key, value)

    override fun putInt(repo: String, key: String, value: Int) = Keva.getRepo(repo).storeInt(key, value)

    override fun putLong(repo: String, key: String, value: Long) = Keva.getRepo(repo).storeLong(key, value)

    override fun putFloat(repo: String, key: String, value: Float) = Keva.getRepo(repo).storeFloat(key, value)

    override fun putBoolean(repo: String, key: String, value: Boolean) = Keva.getRepo(repo).storeBoolean(key, value)

    override fun putBytes(repo: String, key: String, value: ByteArray) = Keva.getRepo(repo).storeBytes(key, value)

    /**
     * Both key and value may be null here, matching the interface, unlike the other putters.
     */
    override fun putStringSet(repo: String, key: String?, value: Set<String>?) =
        Keva.getRepo(repo).storeStringSet(key, value)

    /**
     * Removing a key maps to Keva's erase.
     */
    override fun remove(repo: String, key: String) = Keva.getRepo(repo).erase(key)

    override fun contains(repo: String, key: String): Boolean = Keva.getRepo(repo).contains(key)

    override fun clear(repo: String) = Keva.getRepo(repo).clear()
}
