/*
 * Implements a key-value store on Android SharedPreferences, where each repo name selects a
 * separate private preferences file and each typed getter or setter maps straight onto that file.
 * init must run first because it saves the context that getPreferences needs. Writes use apply.
 * Byte arrays pass through the string methods as Base64 text.
 */
package gsdk.impl.core.DEFAULT

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

class SharedPrefsStorage : KeyValueStorage {
    private val logTag = "LuffySPStorage"
    private var context: Context? = null
    /**
     * Guards init so only the first call, even across threads, stores the context and opens repos.
     * Later calls are ignored along with their arguments.
     */
    private val initialized = AtomicBoolean(false)

    override fun init(context: Context, repos: List<String>?, executor: Executor) {
        if (initialized.compareAndSet(false, true)) {
            // Keeping the application context rather than the passed one keeps this object from
            // holding an activity alive.
            this.context = context.applicationContext

            // Open the listed repositories up front
            if (!repos.isNullOrEmpty()) {
                for (repo in repos) {
                    // The returned object is discarded; only the side effect of opening the file
                    // matters.
                    getPreferences(repo)
                }
            }
        }
    }

    override fun getMap(repo: String): Map<String, Any> {
        // Returns the file's whole contents through an unchecked cast, so each value keeps its
        // stored type (String, Int, Set and so on).
        return getPreferences(repo).all as Map<String, Any>
    }

    override fun getString(repo: String, key: String, defaultVal: String?): String? {
        return getPreferences(repo).getString(key, defaultVal) ?: defaultVal
    }
    override fun getInt(repo: String, key: String, defaultVal: Int): Int {
        return getPreferences(repo).getInt(key, defaultVal)
    }

    override fun getLong(repo: String, key: String, defaultVal: Long): Long {
        return getPreferences(repo).getLong(key, defaultVal)
    }

    override fun getFloat(repo: String, key: String, defaultVal: Float): Float {
        return getPreferences(repo).getFloat(key, defaultVal)
    }

    override fun getBoolean(repo: String, key: String, defaultVal: Boolean): Boolean {
        return getPreferences(repo).getBoolean(key, defaultVal)
    }

    // Byte arrays are stored as Base64 strings
    override fun getBytes(repo: String, key: String, defaultVal: ByteArray): ByteArray {
        // The empty default means a missing key, a stored empty string, or a failed decode below
        // all end in defaultVal.
        val value = getString(repo, key, "")
        if (!value.isNullOrEmpty()) {
            try {
                return Base64.decode(value.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            } catch (th: Throwable) {
                Log.e(logTag, "getBytes error $th")
            }
        }

        return defaultVal
    }

    override fun getStringSet(
        repo: String,
        key: String,
        defaultVal: Set<String>
    ): Set<String> {
        return getPreferences(repo).getStringSet(key, defaultVal) ?: defaultVal
    }

    override fun putString(repo: String, key: String, value: String?) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // later get in this process sees the value before it is saved.
        this.getPreferences(repo).edit().putString(key, value).apply()
    }

    override fun putInt(repo: String, key: String, value: Int) {
        this.getPreferences(repo).edit().putInt(key, value).apply()
    }

    override fun putLong(repo: String, key: String, value: Long) {
        this.getPreferences(repo).edit().putLong(key, value).apply()
    }

    override fun putFloat(repo: String, key: String, value: Float) {
        this.getPreferences(repo).edit().putFloat(key, value).apply()
    }

    override fun putBoolean(repo: String, key: String, value: Boolean) {
        this.getPreferences(repo).edit().putBoolean(key, value).apply()
    }

    override fun putBytes(repo: String, key: String, value: ByteArray) {
        try {
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, e.g. bytes
            // 1,2,3 become "AQID\n". getBytes decodes with the same flag.
            putString(repo, key, String(Base64.encode(value, Base64.DEFAULT)))
        } catch (th: Throwable) {
            Log.e(logTag, "putBytes error $th")
        }
    }

    /**
     * Unlike the other setters, key and value may be null here; a null value makes
     * SharedPreferences drop the key.
     */
    override fun putStringSet(repo: String, key: String?, value: Set<String>?) {
        this.getPreferences(repo).edit().putStringSet(key, value).apply()
    }

    override fun remove(repo: String, key: String) {
        this.getPreferences(repo).edit().remove(key).apply()
    }

    override fun contains(repo: String, key: String): Boolean {
        return this.getPreferences(repo).contains(key)
    }

    override fun clear(repo: String) {
        this.getPreferences(repo).edit().clear().apply()
    }

    /**
     * The !! throws NullPointerException if init has not run. Android caches one instance per
     * name, so reopening on every call returns the same object.
     */
    private fun getPreferences(name: String): SharedPreferences {
        return context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
