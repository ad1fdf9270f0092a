package gsdk.library.wrapper_net;

/**
 * Answers lookups from the host preload cache. A miss returns null and queues the host for the
 * next batch preload.
 */
public class DnsManager {

    private static final DnsManager INSTANCE = new DnsManager();

    public static DnsManager getInstance() {
        return INSTANCE;
    }

    public DnsResult lookup(String host) {
        HostPreloadManager manager = HostPreloadManager.getInstance();
        HostPreloadCache cache = manager.getCache();
        HostEntry entry = cache.getHostCache(host);
        DnsResult result = entry == null ? null : entry.getResult();
        if (result == null) {
            manager.onLookupMiss(host);
            return null;
        }
        if (cache.getActiveHost(host) != entry) {
            cache.activateHost(host, entry);
        }
        return result;
    }
}
