// Stand-in for the PipoPay SDK's online settings: the values a game hands in and those the pay server
// serves at "settings". Kept one per process by SettingsManager.
package com.bytedance.android.pipopay.impl.setttings;

import android.content.Context;

import com.bytedance.android.pipopay.PipoPay;

import gsdk.library.wrapper_utility.ThreadUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PipoOnlineSettings {
    private volatile JSONObject values = new JSONObject();

    public synchronized void updateSettings(Context context, JSONObject settings) {
        values = settings;
    }

    /** Pays may skip the server order ("direct_pay"). */
    public boolean directPayEnabled() {
        return values.optBoolean("direct_pay");
    }

    /** Recovery of unfinished purchases is switched off ("disable_restore"). */
    public boolean isDisabled() {
        return values.optBoolean("disable_restore");
    }

    /** Fetches the server's settings in the background and lays them over the current ones. */
    public void fetch() {
        ThreadUtils.execute(() -> {
            try {
                JSONObject fetched = new JSONObject(
                        PipoPay.getPipoPayService().post("settings", Collections.emptyMap(), Map.class));
                synchronized (this) {
                    for (Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, fetched.get(key));
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
