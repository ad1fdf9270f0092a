/*
 * On each TNC config update, replaces its host list with the non-empty strings found in the config
 * and asks HostPreloadManager to preload those not yet cached. The list is published as an
 * unmodifiable snapshot through a volatile field.
 */
package gsdk.library.wrapper_net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the hosts a TNC config lists under "preload_hosts" and preloads those not yet cached or
 * excluded.
 */
public class PreloadManager {

    private static final PreloadManager INSTANCE = new PreloadManager();

    private volatile List<String> hosts = Collections.emptyList();

    public static PreloadManager getInstance() {
        return INSTANCE;
    }

    public void updateConfig(JSONObject tnc) {
        // A null config, or one without that array, gives an empty list, which clears the previous
        // hosts.
        JSONArray array = tnc == null ? null : tnc.optJSONArray("preload_hosts");
        List<String> newHosts = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String host = array.optString(i);
                // Entries that optString yields as empty are dropped.
                if (!host.isEmpty()) {
                    newHosts.add(host);
                }
            }
        }
        // Readers of getHosts get either the whole old list or the whole new one, never a list
        // being filled.
        hosts = Collections.unmodifiableList(newHosts);
        HostPreloadManager manager = HostPreloadManager.getInstance();
        for (String host : newHosts) {
            // A host whose preload is still running is not skipped here, but preload then only
            // registers its null-callback request.
            if (!manager.isExcluded(host) && manager.getCache().getHostCache(host) == null) {
                manager.preload(host, null);
            }
        }
    }

    public List<String> getHosts() {
        return hosts;
    }
}
