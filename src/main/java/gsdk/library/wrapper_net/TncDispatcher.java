/*
 * A process-wide singleton passes each TNC config to its listeners in registration order. Callers
 * register with addListener and push a config with onTncConfigChanged. The host replace map is one
 * concurrent map handed out by reference, so whoever writes it and whoever reads it share the same
 * instance.
 */
package gsdk.library.wrapper_net;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each accepted or loaded TNC config to the registered listeners and holds the host replace
 * map of the current config.
 */
public class TncDispatcher {

    public interface Listener {
        void onTncConfigChanged(JSONObject tnc, int source, String etag, String abTest, long rtt);
    }

    private static final TncDispatcher INSTANCE = new TncDispatcher();

    /**
     * Copy-on-write lets a listener add or remove listeners during a dispatch; the running loop
     * keeps the snapshot it started with, and addIfAbsent keeps a listener from being called
     * twice.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> hostReplaceMap = new ConcurrentHashMap<>();

    public static TncDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onTncConfigChanged(JSONObject tnc, int source, String etag, String abTest, long rtt) {
        // An exception from one listener leaves this loop, so the listeners after it are not
        // called for that config.
        for (Listener listener : listeners) {
            listener.onTncConfigChanged(tnc, source, etag, abTest, rtt);
        }
    }

    public Map<String, String> getHostReplaceMap() {
        return hostReplaceMap;
    }
}
