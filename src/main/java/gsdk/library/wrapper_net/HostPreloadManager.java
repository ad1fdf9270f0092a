/*
 * Holds one process-wide cache and a cached thread pool. init registers a connectivity receiver
 * that forwards each change to the cache and starts IPv6 detection. preload registers a request
 * and, unless the cache already holds a future for the host, resolves it on the pool and delivers
 * to every request registered for that host. enqueue and lookup misses add pending hosts, which
 * batchPreload later resolves one after another in a single task. Successful resolves are cached
 * as HostEntry objects, and failures raise a failure count that a main-thread message resets.
 */
package gsdk.library.wrapper_net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import gsdk.library.wrapper_utility.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolves hosts ahead of use into a HostPreloadCache: the hosts the NetConfigProvider names (less
 * the excluded ones) after each network change, single hosts on request, and pending hosts in
 * batches. The mode is IPv6 reachability: in it cached entries put IPv6 addresses first.
 */
public class HostPreloadManager {

    private static final String TAG = "HostPreloadManager";
    /**
     * A message with this what and a cache as obj resets that cache's failure count on the main
     * thread; for any other what the handler returns false and leaves the message unhandled.
     */
    static final int MSG_CLEAR_FAILURES = 20;

    /**
     * Volatile together with the double-checked lock in getInstance, so no thread sees a partly
     * built manager.
     */
    private static volatile HostPreloadManager instance;

    /**
     * The cached pool starts a thread for each concurrent task and reuses idle ones, so
     * simultaneous preloads do not wait for each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The initializer gives a usable cache before init; init replaces it, and tasks already
     * running keep the cache they captured, so their results land in the old one.
     */
    private volatile HostPreloadCache cache = newCache();
    private volatile NetConfigProvider provider;

    public static HostPreloadManager getInstance() {
        if (instance == null) {
            synchronized (HostPreloadManager.class) {
                if (instance == null) {
                    instance = new HostPreloadManager();
                }
            }
        }
        return instance;
    }

    private static HostPreloadCache newCache() {
        // The cache to reset is read from msg.obj, so a message posted by a replaced cache resets
        // only that cache.
        return new HostPreloadCache(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what != MSG_CLEAR_FAILURES) {
                return false;
            }
            ((HostPreloadCache) msg.obj).resetFailureCount();
            return true;
        }));
    }

    /**
     * Starts with a fresh cache, watches connectivity and detects IPv6. The first network check
     * preloads the configured hosts when a network is up.
     */
    public synchronized void init(NetConfigProvider provider) {
        this.provider = provider;
        // A new cache on each init discards the hosts, futures and requests held by the previous
        // one.
        cache = newCache();
        Context context = provider.getContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The field is read at each broadcast, so changes always reach the current cache
                // and not the one present at registration.
                cache.onNetworkChanged(c);
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The overload taking flags exists from API 26 on; older devices use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Detection runs on the pool, so init returns without waiting for it.
        executor.submit(new Ipv6DetectTask());
        // One network check runs right away on the calling thread instead of waiting for the first
        // broadcast.
        cache.onNetworkChanged(context);
    }

    public AtomicBoolean getModeFlag() {
        // Returns the flag object from Ipv6Detector, not a snapshot of its value.
        return Ipv6Detector.getIpv6Reachable();
    }

    public HostPreloadCache getCache() {
        return cache;
    }

    public boolean isExcluded(String host) {
        NetConfigProvider p = provider;
        // provider is read once into a local so that a concurrent init cannot swap it between the
        // checks; no provider or no exclusion list means nothing is excluded.
        return p != null && p.getExcludedHosts() != null && Arrays.asList(p.getExcludedHosts()).contains(host);
    }

    private List<String> configuredHosts() {
        NetConfigProvider p = provider;
        List<String> hosts = new ArrayList<>();
        // Keeps the configured order and leaves out excluded hosts; the list is empty before init.
        if (p != null && p.getPreloadHosts() != null) {
            for (String host : p.getPreloadHosts()) {
                if (!isExcluded(host)) {
                    hosts.add(host);
                }
            }
        }
        return hosts;
    }

    public void rePreloadHosts() {
        for (String host : configuredHosts()) {
            // With a null callback the result only fills the cache; a host whose future is still
            // in the cache starts no new resolve.
            preload(host, null);
        }
    }

    /**
     * Preloads under the old network are dropped so they cannot be waited on instead of fresh ones.
     */
    public void onCacheStale(HostEntry.CacheStaleReason reason) {
        Logger.d(TAG, "cache stale: " + reason);
        // The cache is read once, so the whole loop works on one cache even if init swaps it.
        HostPreloadCache c = cache;
        for (String host : configuredHosts()) {
            Future<Void> future = c.getPreloadFuture(host);
            if (future != null) {
                future.cancel(true);
                // Only futures of configured hosts are cancelled; hosts preloaded on request alone
                // keep theirs. Removing the future lets the next preload for the host start a
                // fresh task instead of returning early.
                c.removePreloadFuture(host);
            }
        }
    }

    /**
     * Resolves the host now, unless a preload for it is already running, in which case the callback
     * gets that one's result.
     */
    public void preload(final String host, PreloadCallback callback) {
        final HostPreloadCache c = cache;
        // The request is registered before the future check, so a caller arriving while a resolve
        // runs joins the set that resolve delivers to, provided delivery has not yet happened.
        c.addRequest(host, new PreloadRequest(host, callback, true));
        FutureTask<Void> task;
        // The lock makes the check and the put one step, so two callers for the same host cannot
        // both start a task.
        synchronized (this) {
            if (c.hasPreloadFuture(host)) {
                return;
            }
            task = new FutureTask<>(() -> {
                PreloadResult result = resolve(c, host, DnsResult.Source.PRELOAD);
                // The future is dropped before delivery, so a preload requested from a callback
                // starts a new resolve.
                c.removePreloadFuture(host);
                deliver(c, result, c.getRequests(host));
                return null;
            });
            // Stored before execute, so later callers see the future even before the task starts
            // running.
            c.putPreloadFuture(host, task);
        }
        executor.execute(task);
    }

    /**
     * Queues the host for the next batch; the callback gets its result then.
     */
    public void enqueue(String host, PreloadCallback callback) {
        // Batch requests live in their own set, so only batch delivery reaches them; the false
        // flag makes delivery remove them from that set.
        cache.addBatchRequest(host, new PreloadRequest(host, callback, false));
        cache.addPendingHost(host);
    }

    void onLookupMiss(String host) {
        // Excluded hosts are never queued from a miss, while enqueue queues any host it is given.
        if (!isExcluded(host)) {
            cache.addPendingHost(host);
        }
    }

    /**
     * Example: for hosts [a, b] where a already has a pending future, only b joins this batch, and
     * a's requests are served by the earlier task.
     */
    public void batchPreload(List<String> hosts) {
        final HostPreloadCache c = cache;
        final List<String> batch = new ArrayList<>();
        // The task reads batch only when it runs, after the loop below has filled it.
        FutureTask<Void> task = new FutureTask<>(() -> {
            for (String host : batch) {
                PreloadResult result = resolve(c, host, DnsResult.Source.BATCH_PRELOAD);
                // Each host's future is dropped as soon as that host resolves, so it can join a
                // new batch while later hosts in this one are still resolving.
                c.removePendingHostFuture(host);
                deliver(c, result, c.getBatchRequests(host));
            }
            return null;
        });
        synchronized (this) {
            for (String host : hosts) {
                c.removePendingHost(host);
                if (!c.hasPendingFuture(host)) {
                    batch.add(host);
                    // Every host in this batch maps to the same task.
                    c.putPendingFuture(host, task);
                }
            }
        }
        // If every host already had a future, or the list is empty, no task is started.
        if (!batch.isEmpty()) {
            executor.execute(task);
        }
    }

    private PreloadResult resolve(HostPreloadCache c, String host, DnsResult.Source source) {
        try {
            // getAllByName blocks this pool thread; any exception from it is counted as a failure
            // and returned with a null entry rather than thrown.
            HostEntry entry = new HostEntry(host, source, InetAddress.getAllByName(host));
            c.putHostCache(host, entry);
            c.incrementSuccessCount();
            return new PreloadResult(host, entry, null);
        } catch (Exception e) {
            Logger.d(TAG, "preload failed for " + host + ": " + e);
            c.onFailure();
            return new PreloadResult(host, null, e);
        }
    }

    private void deliver(HostPreloadCache c, PreloadResult result, Set<PreloadRequest> requests) {
        // With no registered requests there is no one to deliver to; the result stays only in the
        // cache.
        if (requests == null) {
            return;
        }
        for (PreloadRequest request : requests) {
            if (request.isPreload()) {
                // Each request is removed from its own set before its callback, so it is never
                // served twice; callbacks run on the pool thread, not on the main thread.
                c.removeRequest(request);
            } else {
                c.removeBatchRequest(request);
            }
            if (request.callback != null) {
                request.callback.onResult(result);
            }
        }
    }
}
