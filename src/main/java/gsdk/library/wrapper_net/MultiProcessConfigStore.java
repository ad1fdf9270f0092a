/*
 * Keeps strings in one SharedPreferences file under the keys "slot_" plus the number, opened with
 * MODE_MULTI_PROCESS so each get reloads what another process wrote.
 */
package gsdk.library.wrapper_net;

import android.content.Context;

/**
 * Numbered string slots that every process of the app reads afresh.
 */
public final class MultiProcessConfigStore {

    private static final String NAME = "ttnet_multi_process_config";

    private MultiProcessConfigStore() {
    }

    @SuppressWarnings("deprecation")
    public static void put(Context context, int slot, String value) {
        // commit writes synchronously and blocks the caller until the write is done, so another
        // process can read the value once put returns.
        context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS).edit().putString("slot_" + slot, value).commit();
    }

    @SuppressWarnings("deprecation")
    public static String get(Context context, int slot) {
        // A slot that was never written gives null.
        return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS).getString("slot_" + slot, null);
    }
}
