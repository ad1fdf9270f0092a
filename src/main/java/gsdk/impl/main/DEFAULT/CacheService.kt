/*
 * Exposes a KeyValueStorage through ICacheService. Every call forwards its repo, key and default
 * or value unchanged to the storage passed in, so the storage's behaviour on missing keys and
 * nulls carries through. optBoolean and optString are shorthands that always read
 * ICacheService.SETTINGS_REPO.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.main.internal.cache.ICacheService
import gsdk.impl.core.DEFAULT.KeyValueStorage

/**
 * The storage must already be initialised, since KeyValueStorage requires init before any other
 * call.
 */
class CacheService(private val storage: KeyValueStorage) : ICacheService {
    /**
     * Returns whatever map the storage builds; with KevaStorage that is a separate copy.
     */
    override fun getAll(repo: String): Map<String, *> = storage.getMap(repo)

    override fun getString(repo: String, key: String, defValue: String?): String? = storage.getString(repo, key, defValue)

    override fun getStringSet(repo: String, key: String, defValues: Set<String>): Set<String> =
        storage.getStringSet(repo, key, defValues)

    override fun getInt(repo: String, key: String, defValue: Int): Int = storage.getInt(repo, key, defValue)

    override fun getLong(repo: String, key: String, defValue: Long): Long = storage.getLong(repo, key, defValue)

    override fun getFloat(repo: String, key: String, defValue: Float): Float = storage.getFloat(repo, key, defValue)

    override fun getBoolean(repo: String, key: String, defValue: Boolean): Boolean =
        storage.getBoolean(repo, key, defValue)

    override fun contains(repo: String, key: String): Boolean = storage.contains(repo, key)

    override fun putString(repo: String, key: String, value: String?) = storage.putString(repo, key, value)

    /**
     * The key is non-null here although the storage would accept null.
     */
    override fun putStringSet(repo: String, key: String, values: Set<String>?) = storage.putStringSet(repo, key, values)

    override fun putInt(repo: String, key: String, value: Int) = storage.putInt(repo, key, value)

    override fun putLong(repo: String, key: String, value: Long) = storage.putLong(repo, key, value)

    override fun putFloat(repo: String, key: String, value: Float) = storage.putFloat(repo, key, value)

    override fun putBoolean(repo: String, key: String, value: Boolean) = storage.putBoolean(repo, key, value)

    override fun remove(repo: String, key: String) = storage.remove(repo, key)

    override fun clear(repo: String) = storage.clear(repo)

    /**
     * optBoolean(k, d) returns the same value as getBoolean(ICacheService.SETTINGS_REPO, k, d).
     */
    override fun optBoolean(key: String, defValue: Boolean): Boolean =
        storage.getBoolean(ICacheService.SETTINGS_REPO, key, defValue)

    /**
     * Same shorthand for strings: the settings repo with the given default.
     */
    override fun optString(key: String, defValue: String?): String? =
        storage.getString(ICacheService.SETTINGS_REPO, key, defValue)
}
