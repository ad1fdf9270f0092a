/*
 * Layers one primary key-value store over an ordered list of secondary stores, all addressed by
 * the same repo and key pair. Each typed read checks the primary first, then takes the first
 * secondary that contains the key, returns its value and copies it into the primary so later reads
 * are served there. Writes touch only the primary, while remove and clear reach every store. Call
 * init before any other method; it passes the same context, repo list and executor to every store.
 */
package gsdk.impl.core.DEFAULT

import android.content.Context
import java.util.concurrent.Executor

/**
 * Writes go to [mainStorage]; reads fall back to [fallbackStorages] and copy
 * a value found there into [mainStorage].
 */
class CompositeStorage(
    val mainStorage: KeyValueStorage,
    private val fallbackStorages: List<KeyValueStorage>?
) : RepoMapProvider, KeyValueStorage {
    /**
     * The primary is initialised first, then each fallback in list order; a null fallback list
     * simply skips that step.
     */
    override fun init(context: Context, repos: List<String>?, executor: Executor) {
        mainStorage.init(context, repos, executor)
        fallbackStorages?.forEach {
            it.init(context, repos, executor)
        }
    }

    /**
     * Only the primary's entries are returned, so values still held only in a fallback do not
     * appear here until a typed getter has copied them over.
     */
    override fun getMap(repo: String): Map<String, Any> {
        return getRepoMap(repo)
    }

    override fun getRepoMap(repo: String): HashMap<String, Any> {
        // The cast succeeds only if the primary's getMap returns a HashMap or a subclass of it.
        return mainStorage.getMap(repo) as HashMap<String, Any>
    }

    override fun getString(repo: String, key: String, defValue: String?): String? {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getString(repo, key, defValue)
        } else {
            // find picks the first store in list order, so earlier fallbacks win: with fallbacks
            // [A, B] both holding "k", the value comes from A and B is never asked.
            val storage = fallbackStorages?.find { it.contains(repo, key) }
            if (storage == null) {
                defValue
            } else {
                // Whatever the fallback returns, including null or its default, is written into
                // the primary, so the next read of this key is answered by the primary alone.
                storage.getString(repo, key, defValue).also {
                    value ->
                    mainStorage.putString(repo, key, value)
                }
            }
        }
    }

    override fun getInt(repo: String, key: String, defValue: Int): Int {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getInt(repo, key, defValue)
        } else {
            // If the fallback list is null or no fallback holds the key, the elvis operator yields
            // defValue and the primary is left unchanged.
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getInt(repo, key, defValue).also {
                    value ->
                    mainStorage.putInt(repo, key, value)
                }
            } ?: defValue
        }
    }

    override fun getLong(repo: String, key: String, defValue: Long): Long {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getLong(repo, key, defValue)
        } else {
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getLong(repo, key, defValue).also {
                    value ->
                    mainStorage.putLong(repo, key, value)
                }
            } ?: defValue
        }
    }

    override fun getFloat(repo: String, key: String, defValue: Float): Float {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getFloat(repo, key, defValue)
        } else {
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getFloat(repo, key, defValue).also {
                    value ->
                    mainStorage.putFloat(repo, key, value)
                }
            } ?: defValue
        }
    }

    override fun getBoolean(repo: String, key: String, defValue: Boolean): Boolean {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getBoolean(repo, key, defValue)
        } else {
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getBoolean(repo, key, defValue).also {
                    value ->
                    mainStorage.putBoolean(repo, key, value)
                }
            } ?: defValue
        }
    }

    override fun getBytes(repo: String, key: String, defValue: ByteArray): ByteArray {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getBytes(repo, key, defValue)
        } else {
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getBytes(repo, key, defValue).also {
                    value ->
                    mainStorage.putBytes(repo, key, value)
                }
            } ?: defValue
        }
    }

    override fun getStringSet(
        repo: String,
        key: String,
        defValues: Set<String>,
    ): Set<String> {
        return if (mainStorage.contains(repo, key)) {
            mainStorage.getStringSet(repo, key, defValues)
        } else {
            fallbackStorages?.find { it.contains(repo, key) }?.let {
                it.getStringSet(repo, key, defValues).also {
                    value ->
                    mainStorage.putStringSet(repo, key, value)
                }
            } ?: defValues
        }
    }

    /**
     * Fallbacks keep any older value, but every getter checks the primary first, so the new value
     * is the one that is read.
     */
    override fun putString(repo: String, key: String, value: String?) {
        mainStorage.putString(repo, key, value)
    }

    override fun putInt(repo: String, key: String, value: Int) {
        mainStorage.putInt(repo, key, value)
    }

    override fun putLong(repo: String, key: String, value: Long) {
        mainStorage.putLong(repo, key, value)
    }

    override fun putFloat(repo: String, key: String, value: Float) {
        mainStorage.putFloat(repo, key, value)
    }

    override fun putBoolean(repo: String, key: String, value: Boolean) {
        mainStorage.putBoolean(repo, key, value)
    }

    override fun putBytes(repo: String, key: String, value: ByteArray) {
        mainStorage.putBytes(repo, key, value)
    }

    override fun putStringSet(
        repo: String,
        key: String?,
        value: Set<String>?,
    ) {
        mainStorage.putStringSet(repo, key, value)
    }

    override fun remove(repo: String, key: String) {
        // Removing from the fallbacks as well matters: otherwise the next get would find the old
        // value in a fallback and copy it back into the primary.
        mainStorage.remove(repo, key)
        fallbackStorages?.forEach { it.remove(repo, key) }
    }

    override fun contains(repo: String, key: String): Boolean {
        if (mainStorage.contains(repo, key)) {
            return true
        }
        // Comparing with true turns a null fallback list into false instead of null.
        return fallbackStorages?.any { it.contains(repo, key) } == true
    }

    override fun clear(repo: String) {
        // As with remove, every fallback is cleared too so that later reads cannot refill the
        // primary from them.
        mainStorage.clear(repo)
        fallbackStorages?.forEach { it.clear(repo) }
    }
}
