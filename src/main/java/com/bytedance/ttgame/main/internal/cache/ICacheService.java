/*
 * Service contract over named key-value repos. The typed getters take a default value, each put
 * writes one key, remove drops one key and clear drops a whole repo.
 */
package com.bytedance.ttgame.main.internal.cache;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

import java.util.Map;
import java.util.Set;

/** Named repos of key-value pairs that outlive the process. */
public interface ICacheService extends IModuleApi {
    /** The repo optBoolean and optString read: settings the SDK keeps for its modules. */
    String SETTINGS_REPO = "gsdk_settings";

    /**
     * The whole repo as one map whose values have mixed types.
     */
    Map<String, ?> getAll(String repo);

    String getString(String repo, String key, String defValue);

    Set<String> getStringSet(String repo, String key, Set<String> defValues);

    int getInt(String repo, String key, int defValue);

    long getLong(String repo, String key, long defValue);

    float getFloat(String repo, String key, float defValue);

    boolean getBoolean(String repo, String key, boolean defValue);

    boolean contains(String repo, String key);

    void putString(String repo, String key, String value);

    void putStringSet(String repo, String key, Set<String> values);

    void putInt(String repo, String key, int value);

    void putLong(String repo, String key, long value);

    void putFloat(String repo, String key, float value);

    void putBoolean(String repo, String key, boolean value);

    void remove(String repo, String key);

    void clear(String repo);

    /**
     * Reads from SETTINGS_REPO without naming it; BridgeService reads its comma-separated
     * whitelist through optString.
     */
    boolean optBoolean(String key, boolean defValue);

    String optString(String key, String defValue);
}
