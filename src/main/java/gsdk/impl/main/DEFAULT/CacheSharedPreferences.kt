/*
 * Presents one named repo of an ICacheService as a SharedPreferences. Each read passes straight to
 * the cache with the repo name, while writes collect in an EditorImpl and reach the cache only
 * when commit runs. Change listeners do not go through the cache service: each is wrapped in a
 * Keva OnChangeListener registered on the Keva repo of the same name. listenerMap ties each
 * caller's listener to its wrapper, so unregistering can hand Keva the very object it registered.
 */
package gsdk.impl.main.DEFAULT

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import androidx.collection.ArrayMap
import com.bytedance.keva.Keva
import com.bytedance.keva.Keva.OnChangeListener
import com.bytedance.ttgame.main.internal.cache.ICacheService

/**
 * CacheSharedPreferences to implement SharedPreferences interface.
 */
class CacheSharedPreferences(
    private val repo: String,
    val cache: ICacheService
) : SharedPreferences {

    /**
     * Keyed by the caller's listener and holding the Keva wrapper made for it; unregistering needs
     * this exact wrapper, since Keva only ever sees wrappers.
     */
    private val listenerMap = ArrayMap<OnSharedPreferenceChangeListener?, OnChangeListener>()

    override fun getAll(): MutableMap<String, *> {
        return cache.getAll(repo) as MutableMap<String, Any>
    }

    override fun getString(key: String, defValue: String?): String? {
        return cache.getString(repo, key, defValue)
    }

    override fun getStringSet(key: String, defValues: Set<String>?): Set<String> {
        // A null default is passed on as an empty set, and a null result also becomes an empty
        // set, so this never returns null.
        return cache.getStringSet(repo, key, defValues ?: emptySet()) ?: emptySet()
    }

    override fun getInt(key: String, defValue: Int): Int {
        return cache.getInt(repo, key, defValue)
    }

    override fun getLong(key: String, defValue: Long): Long {
        return cache.getLong(repo, key, defValue)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return cache.getFloat(repo, key, defValue)
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return cache.getBoolean(repo, key, defValue)
    }

    override fun contains(key: String): Boolean {
        return cache.contains(repo, key)
    }

    override fun edit(): SharedPreferences.Editor {
        return EditorImpl()
    }

    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        // A listener already registered keeps its one wrapper.
        if (listenerMap.containsKey(listener)) return
        // The wrapper forwards Keva's key to the caller's listener, passing this object rather
        // than the Keva repo as the source.
        val changeListener = object : OnChangeListener {
            override fun onChanged(keva: Keva, key: String?) {
                listener!!.onSharedPreferenceChanged(this@CacheSharedPreferences, key)
            }
        }
        Keva.getRepo(repo).registerChangeListener(changeListener)
        listenerMap[listener] = changeListener
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        // Does nothing if the listener was never registered, or was already removed.
        val changeListener = listenerMap.remove(listener) ?: return
        Keva.getRepo(repo).unRegisterChangeListener(changeListener)
    }

    inner class EditorImpl : SharedPreferences.Editor {

        private var cleared = false
        /**
         * Buffered writes by key, so a later put for the same key replaces an earlier one; the
         * stored value's runtime type picks the cache call in applyChanges, and the editor itself
         * stands for removal.
         */
        private var pendingValues = ArrayMap<String, Any?>()

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // A null string is stored as an empty string, so putString(k, null) writes "" instead
            // of removing k.
            synchronized(pendingValues) { pendingValues.put(key, value ?: "") }
            return this
        }

        override fun putStringSet(
            key: String,
            values: Set<String>?
        ): SharedPreferences.Editor {
            // A null set is likewise stored as an empty set rather than as a removal.
            synchronized(pendingValues) { pendingValues.put(key, values ?: emptySet<String>()) }
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor? {
            synchronized(pendingValues) { pendingValues.put(key, value) }
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor? {
            synchronized(pendingValues) { pendingValues.put(key, value) }
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor? {
            synchronized(pendingValues) { pendingValues.put(key, value) }
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor? {
            synchronized(pendingValues) { pendingValues.put(key, value) }
            return this
        }

        // The editor itself marks a key to be removed on commit
        override fun remove(key: String): SharedPreferences.Editor? {
            synchronized(pendingValues) { pendingValues.put(key, this) }
            return this
        }

        override fun clear(): SharedPreferences.Editor? {
            // Only a flag: the repo is cleared at commit time, before the pending writes, whatever
            // order clear and the puts were called in.
            cleared = true
            return this
        }

        /**
         * Hands the batch to applyChanges, then swaps in a fresh map and resets the flag so the
         * same editor can start a new batch; it returns true without checking any result from the
         * cache.
         */
        override fun commit(): Boolean {
            applyChanges(pendingValues, cleared)
            pendingValues = ArrayMap()
            if (cleared) {
                cleared = false
            }
            return true
        }

        override fun apply() {
           // There is no separate asynchronous path: apply does exactly what commit does.
           commit()
        }

        private fun applyChanges(
            changeMap: Map<String, Any?>,
            clear: Boolean
        ) {
            // Clearing first means clear().putInt("a", 1).commit() leaves the repo holding only a
            // = 1.
            if (clear) {
                cache.clear(repo)
            }
            synchronized(changeMap) {
                for ((key, value) in changeMap) {
                    if (value == null) {
                        cache.remove(repo, key)
                    }
                    when (value) {
                        is Int -> {
                            cache.putInt(repo, key, value)
                        }
                        is Boolean -> {
                            cache.putBoolean(repo, key, value)
                        }
                        is String -> {
                            cache.putString(repo, key, value)
                        }
                        is Long -> {
                            cache.putLong(repo, key, value)
                        }
                        is Float -> {
                            cache.putFloat(repo, key, value)
                        }
                        is Set<*> -> {
                            // The unchecked cast holds because putStringSet is the only method
                            // that puts a Set into pendingValues.
                            cache.putStringSet(repo, key, value as Set<String>?)
                        }
                        else -> {
                            // Reached by the editor object that remove stores, so that key is
                            // deleted from the repo.
                            cache.remove(repo, key)
                        }
                    }
                }
            }
        }
    }
}
