/*
 * Holds the shared per-key state for host preloading: a cache of resolved HostEntry objects, the
 * active entries, futures for preload and pending work, sorted sets of waiting requests per key
 * for single and batch loads, hosts waiting to be batched, and success and failure counters.
 * Cached entries get onCached or onEvicted, or their InMode variants while the manager's mode flag
 * is set. Active entries get onActivated or onDeactivated. A change of network type drops every
 * cached and active entry and, unless the new type is NONE, asks the HostPreloadManager singleton
 * to mark caches stale and preload again.
 */
package gsdk.library.wrapper_net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import gsdk.library.wrapper_utility.Logger;
import gsdk.library.wrapper_utility.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class HostPreloadCache {

    private static final String TAG = "fk";

    public static final int MAX_BATCH_SIZE = 20;
    /**
     * 3 * 60 * 1000 = 180000 ms, so each failure-clear message posted by onFailure arrives three
     * minutes later.
     */
    private final long clearDelayMillis = 3 * 60 * 1000;
    /**
     * Threshold for addPendingHost: a batch preload starts once the pending set holds this many
     * distinct hosts.
     */
    private final int batchSize = 10;

    /**
     * Every read and write happens inside a block synchronized on hostCache.getMap(), and
     * onNetworkChanged holds that lock while it iterates, so entries cannot change under the loop.
     */
    private LruCacheMap<String, HostEntry> hostCache = new LruCacheMap<>(100);

    private ConcurrentMap<String, HostEntry> activeHosts = new ConcurrentHashMap<>();

    private ConcurrentMap<String, Future<Void>> preloadFutures = new ConcurrentHashMap<>();
    //keyStr : elements: request
    private ConcurrentMap<String, ConcurrentSkipListSet<PreloadRequest>> hostRequests = new ConcurrentHashMap<>();
    private ConcurrentMap<String, ConcurrentSkipListSet<PreloadRequest>> batchRequests = new ConcurrentHashMap<>();
    /**
     * Being a set, adding a host that is already pending does not move the count toward batchSize.
     */
    private ConcurrentSkipListSet<String> pendingHosts = new ConcurrentSkipListSet<>();
    private ConcurrentMap<String, Future<Void>> pendingFutures = new ConcurrentHashMap<>();

    /**
     * Receives the delayed MSG_CLEAR_FAILURES messages that onFailure posts.
     */
    private final Handler handler;
    private AtomicInteger successCount = new AtomicInteger(0);
    private AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Starts at NONE, so the first onNetworkChanged that sees any connected type counts as a
     * change and triggers a re-preload.
     */
    private NetworkUtils.NetworkType currentNetType = NetworkUtils.NetworkType.NONE;

    public HostPreloadCache(Handler handler) {
        this.handler = handler;
    }

    /**
     * When the type equals the last one seen, the method only records it. For example, WIFI then
     * WIFI changes nothing, while WIFI then NONE clears both maps without re-preloading.
     */
    public void onNetworkChanged(Context ctx) {
        NetworkUtils.NetworkType netType = NetworkUtils.getNetworkType(ctx);
        if (netType != currentNetType) {
            Logger.d(TAG, "network changed, clear cache and re-batch-preload preload hosts, current net type is " + netType);
            synchronized (hostCache.getMap()) {
                for (Map.Entry<String, HostEntry> entry : hostCache.getMap().entrySet()) {
                    if (entry != null) {
                        if (HostPreloadManager.getInstance().getModeFlag().get()) {
                            entry.getValue().onEvictedInMode();
                        } else {
                            entry.getValue().onEvicted();
                        }
                    }
                }
                hostCache.clear();
            }

            for (Map.Entry<String, HostEntry> entry : activeHosts.entrySet()) {
                if (entry != null) {
                    entry.getValue().onDeactivated();
                }
            }
            activeHosts.clear();

            //网络断开不重新预请求，但地址缓存清除
            if (netType != NetworkUtils.NetworkType.NONE) {
                HostPreloadManager.getInstance().onCacheStale(HostEntry.CacheStaleReason.CACHE_STALE_NETCHANGED);
                HostPreloadManager.getInstance().rePreloadHosts();
            }
        }
        // The type is stored even when it is unchanged, so the next call compares against the
        // latest type.
        currentNetType = netType;
    }

    /**
     * Any entry already under the key gets its eviction callback, then the new one gets its cached
     * callback and replaces it. hostEntry must be non-null, since a method is called on it before
     * it is stored.
     */
    public void putHostCache(String key, HostEntry hostEntry) {
        HostEntry existHostEntry = getHostCache(key);
        if (existHostEntry != null) {
            if (HostPreloadManager.getInstance().getModeFlag().get()) {
                existHostEntry.onEvictedInMode();
            } else {
                existHostEntry.onEvicted();
            }
        }

        if (HostPreloadManager.getInstance().getModeFlag().get()) {
            hostEntry.onCachedInMode();
        } else {
            hostEntry.onCached();
        }

        synchronized (hostCache.getMap()) {
            hostCache.put(key, hostEntry);
        }
    }

    /**
     * A missing key is a no-op. Otherwise the eviction callback runs before the entry leaves the
     * cache.
     */
    public void removeHostCache(String key) {
        HostEntry cachedEntry = getHostCache(key);
        if (cachedEntry != null) {
            if (HostPreloadManager.getInstance().getModeFlag().get()) {
                cachedEntry.onEvictedInMode();
            } else {
                cachedEntry.onEvicted();
            }

            synchronized (hostCache.getMap()) {
                hostCache.remove(key);
            }
        }
    }

    public HostEntry getHostCache(String key) {
        synchronized (hostCache.getMap()) {
            return hostCache.get(key);
        }
    }

    /**
     * Calls onDeactivated on the old entry and onActivated on the new one before the new one
     * becomes visible in the map.
     */
    public void activateHost(String key, HostEntry hostEntry) {
        HostEntry oldHostEntry = getActiveHost(key);
        if (oldHostEntry != null) {
            oldHostEntry.onDeactivated();
        }
        hostEntry.onActivated();
        activeHosts.put(key, hostEntry);
    }

    public void deactivateHost(String key) {
        HostEntry oldHostEntry = getActiveHost(key);
        if (oldHostEntry != null) {
            oldHostEntry.onDeactivated();
            activeHosts.remove(key);
        }
    }

    /**
     * Returns null when the key has no active entry.
     */
    public HostEntry getActiveHost(String key) {
        return activeHosts.containsKey(key) ? activeHosts.get(key) : null;
    }

    /**
     * preloadFutures and pendingFutures are plain key-to-future stores. These methods add, drop
     * and look up futures without cancelling any.
     */
    public boolean hasPreloadFuture(String keyStr) {
        return preloadFutures.containsKey(keyStr);
    }

    public void putPreloadFuture(String keyStr, Future<Void> future) {
        preloadFutures.put(keyStr, future);
    }

    public void removePreloadFuture(String keyStr) {
        preloadFutures.remove(keyStr);
    }

    public Future<Void> getPreloadFuture(String keyStr) {
        return preloadFutures.containsKey(keyStr) ? preloadFutures.get(keyStr) : null;
    }

    public void putPendingFuture(String keyStr, Future<Void> future) {
        pendingFutures.put(keyStr, future);
    }

    public void removePendingHostFuture(String keyStr) {
        pendingFutures.remove(keyStr);
    }

    public boolean hasPendingFuture(String keyStr) {
        return pendingFutures.containsKey(keyStr);
    }

    public Future<Void> getPendingFuture(String keyStr) {
        return pendingFutures.containsKey(keyStr) ? pendingFutures.get(keyStr) : null;
    }

    /**
     * Synchronized, like the removes, so two callers adding the first request for a key cannot each
     * create a set and lose one, and a remove cannot drop a set that just got a request.
     */
    public synchronized void addRequest(String key, PreloadRequest request) {
        if (hostRequests.containsKey(key)) {
            hostRequests.get(key).add(request);
        } else {
            ConcurrentSkipListSet<PreloadRequest> set = new ConcurrentSkipListSet<>();
            set.add(request);
            hostRequests.put(key, set);
        }
    }

    /**
     * Returns the live set, not a copy, or null when the key has no requests. Its iteration is
     * weakly consistent with concurrent adds.
     */
    public ConcurrentSkipListSet<PreloadRequest> getRequests(String key) {
        return hostRequests.get(key);
    }

    public boolean hasRequests(String key) {
        return hostRequests.containsKey(key);
    }

    /**
     * Membership in the sorted set is decided by compareTo, so any request under the key with the
     * same timestamp counts as contained.
     */
    public boolean containsRequest(PreloadRequest request) {
        return hostRequests.containsKey(request.getKey()) && hostRequests.get(request.getKey()).contains(request);
    }

    /**
     * When the removal empties the key's set, the key itself is dropped, so hasRequests turns
     * false.
     */
    public synchronized void removeRequest(PreloadRequest request) {
        String requestKey = request.getKey();
        if (hostRequests.containsKey(requestKey)) {
            hostRequests.get(requestKey).remove(request);
            if (hostRequests.get(requestKey).isEmpty()) {
                hostRequests.remove(requestKey);
            }
        }
    }

    /**
     * Same scheme as addRequest, for requests served by a batch preload.
     */
    public synchronized void addBatchRequest(String key, PreloadRequest request) {
        if (batchRequests.containsKey(key)) {
            batchRequests.get(key).add(request);
        } else {
            ConcurrentSkipListSet<PreloadRequest> set = new ConcurrentSkipListSet<>();
            set.add(request);
            batchRequests.put(key, set);
        }
    }

    public ConcurrentSkipListSet<PreloadRequest> getBatchRequests(String key) {
        return batchRequests.get(key);
    }

    public boolean hasBatchRequests(String key) {
        return batchRequests.containsKey(key);
    }

    public boolean containsBatchRequest(PreloadRequest request) {
        return batchRequests.containsKey(request.getKey()) && batchRequests.get(request.getKey()).contains(request);
    }

    public synchronized void removeBatchRequest(PreloadRequest request) {
        String requestKey = request.getKey();
        if (batchRequests.containsKey(requestKey)) {
            batchRequests.get(requestKey).remove(request);
            if (batchRequests.get(requestKey).isEmpty()) {
                batchRequests.remove(requestKey);
            }
        }
    }

    /**
     * The set is not cleared here, so once it holds batchSize hosts every further add sends the
     * whole set again, even the add of a duplicate. Example: the 9th distinct host returns early,
     * the 10th sends 10 and an 11th sends 11. The copy gives batchPreload a list that later
     * changes to the set do not touch.
     */
    public void addPendingHost(String pendingHost) {
        pendingHosts.add(pendingHost);
        if (pendingHosts.size() < batchSize) {
            return;
        }
        List<String> rawPendingHosts = new ArrayList<>();
        rawPendingHosts.addAll(pendingHosts);
        HostPreloadManager.getInstance().batchPreload(rawPendingHosts);
    }

    public void removePendingHost(String pendingHost) {
        if (pendingHosts.contains(pendingHost)) {
            pendingHosts.remove(pendingHost);
        }
    }

    /**
     * Returns the live counter, so callers see and can change the shared value.
     */
    AtomicInteger getSuccessCount() {
        return successCount;
    }

    void incrementSuccessCount() {
        successCount.getAndIncrement();
    }

    AtomicInteger getFailureCount() {
        return failureCount;
    }

    /**
     * From the second failure on, each call posts one more delayed message, with this cache as
     * obj. Example: failures 1, 2 and 3 post nothing, then one message, then another.
     */
    void onFailure() {
        failureCount.getAndIncrement();
        if (failureCount.get() >= 2) {
            Message msg = Message.obtain();
            msg.what = HostPreloadManager.MSG_CLEAR_FAILURES;
            msg.obj = this;
            handler.sendMessageDelayed(msg, clearDelayMillis);
        }
    }

    void resetFailureCount() {
        failureCount.set(0);
    }
}
