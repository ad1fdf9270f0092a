/*
 * Stores boolean flags in the private file SP_NAME, which each call opens again through the given
 * Context.
 */
package com.bytedance.ttgame.framework.module.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Flags the SDK keeps in one private preferences file. */
public final class SpUtil {
    private static final String SP_NAME = "gsdk_sp";

    private SpUtil() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setSharedPreferences(String key, boolean value, Context context) {
        // apply persists asynchronously, so the call returns before the disk write, while reads in
        // this process see the new value at once.
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPreferences(String key, Context context, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }
}
