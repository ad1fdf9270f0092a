/*
 * Robolectric tests for the HostPreloadManager singleton, its HostPreloadCache and DnsManager.
 * They cover preloading configured hosts except excluded ones, preloading again after a
 * connectivity broadcast, batching pending lookups, timing out the failure count, and picking
 * primary addresses by the IPv6 mode flag. The manager instance is shared by every test, and each
 * test calls init with its own provider. await only sleeps and rechecks, without idling the main
 * looper, so it suits work finished off the main thread. The tests that need main-looper timing
 * idle it themselves.
 */
package gsdk.library.wrapper_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HostPreloadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final HostPreloadManager manager = HostPreloadManager.getInstance();

    @Before
    public void probeThisMachine() {
        // Probes the loopback address before each test.
        Ipv6Detector.setProbeAddress("::1");
    }

    private NetConfigProvider provider(String[] hosts, String[] excluded) {
        return new NetConfigProvider() {
            public Context getContext() { return context; }
            public String getAppId() { return "1"; }
            public String getAppVersion() { return "1.0"; }
            public String[] getPreloadHosts() { return hosts; }
            public String[] getExcludedHosts() { return excluded; }
        };
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about ten seconds. The final assertion turns a timeout
        // into a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void preloadsConfiguredHostsAgainAfterNetworkChange() throws Exception {
        manager.init(provider(new String[]{"localhost", "127.0.0.1"}, new String[]{"127.0.0.1"}));
        HostPreloadCache cache = manager.getCache();
        await(() -> cache.getHostCache("localhost") != null);
        HostEntry first = cache.getHostCache("localhost");
        assertNull(cache.getHostCache("127.0.0.1"));
        assertNotNull(DnsManager.getInstance().lookup("localhost"));
        assertTrue(first.isActive());

        // Reports a connected Wi-Fi network, then broadcasts the connectivity change; idling the
        // main looper delivers it. The old entry is expected to lose its result and be deactivated
        // before a new entry object replaces it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertNull(first.getResult());
        assertFalse(first.isActive());
        await(() -> cache.getHostCache("localhost") != null && cache.getHostCache("localhost") != first);
    }

    @Test
    public void tenPendingHostsArePreloadedInOneBatchNewestRequestFirst() throws Exception {
        manager.init(provider(new String[0], new String[0]));
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        // Two requests for the same host, 5 ms apart so their times differ; both callbacks later
        // report BATCH_PRELOAD, newest first.
        manager.enqueue("127.0.0.10", r -> { order.add("older " + r.entry.source); done.countDown(); });
        Thread.sleep(5);
        manager.enqueue("127.0.0.10", r -> { order.add("newer " + r.entry.source); done.countDown(); });
        for (int i = 1; i <= 8; i++) {
            assertNull(DnsManager.getInstance().lookup("127.0.0." + i));
        }
        assertFalse(done.await(300, TimeUnit.MILLISECONDS));
        DnsManager.getInstance().lookup("127.0.0.9");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("newer BATCH_PRELOAD", "older BATCH_PRELOAD"), order);
        await(() -> manager.getCache().getHostCache("127.0.0.9") != null);
    }

    @Test
    public void repeatedFailuresAreClearedAfterThreeMinutes() throws Exception {
        manager.init(provider(new String[0], new String[0]));
        HostPreloadCache cache = manager.getCache();
        for (int i = 0; i < 2; i++) {
            List<PreloadResult> results = new CopyOnWriteArrayList<>();
            // "[bad" cannot resolve, so each preload reports failure and raises the failure count;
            // two rounds give 2.
            manager.preload("[bad", results::add);
            await(() -> !results.isEmpty());
            assertFalse(results.get(0).isSuccess());
        }
        assertEquals(2, cache.getFailureCount().get());
        // The count survives two minutes of looper time and is cleared by the third.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(2, cache.getFailureCount().get());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(0, cache.getFailureCount().get());
    }

    @Test
    public void cacheAndActivationCallbacksInBothModes() throws Exception {
        assertNull(new Ipv6DetectTask().call());
        AtomicBoolean mode = manager.getModeFlag();
        // The mode flag is the same object as the detector's reachability flag. It is shared, so
        // its value is saved and restored in the finally block.
        assertSame(Ipv6Detector.getIpv6Reachable(), mode);
        boolean saved = mode.get();
        // A separate cache on a main-looper handler, so these checks don't touch the manager's
        // cache.
        HostPreloadCache cache = new HostPreloadCache(new Handler(Looper.getMainLooper()));
        InetAddress[] both = {InetAddress.getByName("127.0.0.1"), InetAddress.getByName("::1")};
        try {
            mode.set(false);
            HostEntry v4First = new HostEntry("h", DnsResult.Source.PRELOAD, both);
            cache.putHostCache("h", v4First);
            // With the flag false, only the IPv4 address of the pair is primary. With it true,
            // only ::1 is primary, written in full as 0:0:0:0:0:0:0:1.
            assertEquals(Collections.singletonList("127.0.0.1"), v4First.getResult().primaryAddresses);
            mode.set(true);
            HostEntry v6First = new HostEntry("h", DnsResult.Source.PRELOAD, both);
            cache.putHostCache("h", v6First);
            // Putting a new entry for the same host clears the result of the one it replaces.
            assertNull(v4First.getResult());
            assertEquals(Collections.singletonList("0:0:0:0:0:0:0:1"), v6First.getResult().primaryAddresses);
            // Only one entry per host stays active: activating the second deactivates the first.
            cache.activateHost("h", v4First);
            cache.activateHost("h", v6First);
            assertFalse(v4First.isActive());
            assertTrue(v6First.isActive());
            cache.deactivateHost("h");
            assertFalse(v6First.isActive());
            cache.removeHostCache("h");
            assertNull(v6First.getResult());
            assertNull(cache.getHostCache("h"));
        } finally {
            mode.set(saved);
        }
    }
}
