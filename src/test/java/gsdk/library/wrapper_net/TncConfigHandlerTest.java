/*
 * Tests how TncConfigHandler accepts or refuses server config against the user region set in
 * UserRegionProvider. An accepted config is applied (update interval, host replace map, preloaded
 * hosts) and persisted in MultiProcessConfigStore. A handler built with false reads that stored
 * config back instead of taking one itself. The listener records the source code of each config
 * the shared TncDispatcher dispatches. reset clears the user region and removes that listener
 * after every test.
 */
package gsdk.library.wrapper_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TncConfigHandlerTest {

    private static final TncDefaults.ConfigSource SERVER = TncDefaults.ConfigSource.TTSERVER;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> sources = new CopyOnWriteArrayList<>();
    private final TncDispatcher.Listener listener = (tnc, source, etag, abTest, rtt) -> sources.add(source);

    @After
    public void reset() {
        UserRegionProvider.getInstance().setUserRegion(false, "", "");
        TncDispatcher.getInstance().removeListener(listener);
    }

    private static JSONObject tnc(int interval) throws Exception {
        return new JSONObject("{\"preload_hosts\":[\"127.0.0.20\"],\"tnc_config\":{\"update_interval\":"
                + interval + ",\"host_replace_map\":{\"a.com\":\"b.com\"}}}");
    }

    @Test
    public void takesForcedConfigAndRefusesOneBoundToAnotherUsersSource() throws Exception {
        // The user region is set to us with source did; the headers below are matched against it.
        UserRegionProvider.getInstance().setUserRegion(true, "us", "did");
        TncDispatcher.getInstance().addListener(listener);
        TncConfigHandler handler = new TncConfigHandler(context, true);
        handler.setAbTest("ab1");
        JSONObject forced = tnc(60);
        // force_accept=true makes the config taken although its region is sg. Slots 4, 5 and 6 of
        // the store then hold the config JSON, the etag and the ab test.
        assertTrue(handler.handleConfigChanged(forced, SERVER, "etag1", "region=sg;source=uid;force_accept=true", 5));
        assertEquals(60, handler.getConfig().updateInterval);
        assertEquals("b.com", TncDispatcher.getInstance().getHostReplaceMap().get("a.com"));
        assertEquals(forced.toString(), MultiProcessConfigStore.get(context, 4));
        assertEquals("etag1", MultiProcessConfigStore.get(context, 5));
        assertEquals("ab1", MultiProcessConfigStore.get(context, 6));
        HostPreloadTest.await(() -> HostPreloadManager.getInstance().getCache().getHostCache("127.0.0.20") != null);

        // This header has the user's region but source uid and no force_accept, so it is refused:
        // the interval and both stored slots keep the forced config.
        assertFalse(handler.handleConfigChanged(tnc(120), SERVER, "etag2", "region=us;source=uid;force_accept=false", 5));
        assertEquals(60, handler.getConfig().updateInterval);
        assertEquals(forced.toString(), MultiProcessConfigStore.get(context, 4));
        assertEquals("etag1", MultiProcessConfigStore.get(context, 5));

        // source=did matches the user, so this config is taken, stored with an empty etag and
        // dispatched as the second SERVER event.
        assertTrue(handler.handleConfigChanged(tnc(90), SERVER, "", "region=us;source=did;force_accept=false", 5));
        TncConfigHandler other = new TncConfigHandler(context, false);
        // A handler built with false refuses config handed to it and dispatches nothing. Its
        // other-process load then reads the stored interval 90 and dispatches it as TTCACHE.
        assertFalse(other.handleConfigChanged(tnc(30), SERVER, "", "", 0));
        other.loadLocalConfigForOtherProcess(0);
        assertEquals(90, other.getConfig().updateInterval);
        // Three events in all: neither refused config added one.
        assertEquals(Arrays.asList(SERVER.code, SERVER.code, TncDefaults.ConfigSource.TTCACHE.code), sources);
    }

    @Test
    public void emptyConfigStringFallsBackToDefault() throws Exception {
        TncConfigHandler handler = new TncConfigHandler(context, true);
        JSONObject broken = new JSONObject("{\"tnc_config\":{\"local_enable\":\"x\"}}");
        // This config is refused, and the stored config in slot 4 is left as an empty string.
        assertFalse(handler.handleConfigChanged(broken, SERVER, "", "", 0));
        assertEquals("", MultiProcessConfigStore.get(context, 4));

        TncConfigHandler reloaded = new TncConfigHandler(context, true);
        // With the stored config empty, both the main load and the other-process load fall back to
        // the default interval of 1800.
        reloaded.loadLocalConfig(0);
        assertEquals(1800, reloaded.getConfig().updateInterval);
        TncConfigHandler other = new TncConfigHandler(context, false);
        other.loadLocalConfigForOtherProcess(0);
        assertEquals(1800, other.getConfig().updateInterval);
    }
}
