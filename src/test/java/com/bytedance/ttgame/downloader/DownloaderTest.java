/*
 * Robolectric tests of Downloader against a JDK HttpServer on a loopback port. The server serves
 * six random files, honors Range requests and records each Range header. Each test calls dl() to
 * initialize Downloader with a fixed dependency, queues work with configs from config(), and waits
 * with await(), which pumps the shadow main looper where the listener callbacks run. Rec records
 * every callback as a string, so tests check membership rather than order. Files land in a per-run
 * temp directory that stop() empties.
 */
package com.bytedance.ttgame.downloader;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bytedance.ttgame.downloader.NetworkStatus.NetworkStatusReceiver;
import com.bytedance.ttgame.downloader.data.DownloadConfig;
import com.bytedance.ttgame.downloader.data.DownloadInfo;
import com.bytedance.ttgame.downloader.data.DownloadMultiConfig;
import com.bytedance.ttgame.downloader.data.DownloadMultiInfo;
import com.bytedance.ttgame.downloader.listener.IDownloadListener;
import com.bytedance.ttgame.downloader.listener.IDownloadMultiListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.server.ResourceHost;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static HttpServer server;
    private static String base;
    /**
     * Maps a request path to its body; filled before the server starts and then only read by
     * handler threads.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Each ranged request stored as path plus header, such as "/big bytes=1234-", so the resume
     * test can look for the exact offset it expects.
     */
    private static final List<String> RANGES = new CopyOnWriteArrayList<>();
    /**
     * Downloader reports, each stored as event name followed by its JSON.
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * nanoTime makes the directory unique per run, so files left by an earlier run cannot satisfy
     * the existence and content checks.
     */
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "dltest" + System.nanoTime());

    @BeforeClass
    public static void serve() throws Exception {
        // Seed 1 gives the same sizes and bytes on every run: big is 600,000 bytes, and the others
        // are 20,000 to 69,999, because nextInt(50_000) yields 0 to 49,999.
        Random r = new Random(1);
        for (String n : new String[]{"a", "b", "big", "m1", "m2", "m3"}) {
            byte[] data = new byte[n.equals("big") ? 600_000 : 20_000 + r.nextInt(50_000)];
            r.nextBytes(data);
            FILES.put("/" + n, data);
        }
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] data = FILES.get(ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            if (data == null) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            int from = 0;
            if (range != null) {
                RANGES.add(ex.getRequestURI().getPath() + " " + range);
                // Takes the digits before the dash as the start offset. For example, "bytes=1234-"
                // gives 1234, and Content-Range then says "bytes 1234-599999/600000" for big.
                from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // A ranged request gets 206, otherwise 200; the declared length is whatever remains
            // from the offset, and exactly that slice is written.
            ex.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, data.length - from);
            } catch (Exception ignored) {
                // the client stopped reading (pause, cancel)
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        // listFiles returns null if the directory was never created, which the loop guard covers.
        // Files go first because File.delete cannot remove a non-empty directory.
        File[] left = DIR.listFiles();
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
        DIR.delete();
    }

    /**
     * Runs init on every call with a dependency that passes a retry_count of 0 as its download
     * setting and appends reported events to EVENTS.
     */
    private static Downloader dl() {
        Downloader.init(new DownloaderDepend() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public boolean needInitTTNet() { return true; }
            public String getAppId() { return "1"; }
            public String getAppChannel() { return "test"; }
            public String getDeviceId() { return "dev"; }
            public int getServerRegion() { return 0; }
            public String getDownloadSetting() { return "{\"retry_count\":0}"; }
            public void reportEvent(String name, JSONObject data) { EVENTS.add(name + data); }
        });
        return Downloader.getInstance();
    }

    /**
     * Implements both listener types so one object can serve as a per-file listener and as a multi
     * listener.
     */
    static class Rec implements IDownloadListener, IDownloadMultiListener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        public void OnPrepare(DownloadInfo i) { calls.add("prepare " + i.getId()); }
        public void OnStart(DownloadInfo i) { calls.add("start " + i.getId()); }
        public void OnProgress(DownloadInfo i) { calls.add("progress " + i.getId()); }
        public void OnPause(DownloadInfo i) { calls.add("pause " + i.getId()); }
        public void OnSuccess(DownloadInfo i) { calls.add("success " + i.getId()); }
        public void OnFail(DownloadInfo i) { calls.add("fail " + i.getId()); }
        public void OnCancel(DownloadInfo i) { calls.add("cancel " + i.getId()); }
        public void OnMultiStart(DownloadMultiInfo i) { calls.add("mstart"); }
        public void OnMultiProgress(DownloadMultiInfo i) { calls.add("mprogress"); }
        public void OnMultiPause(DownloadMultiInfo i) { calls.add("mpause"); }
        public void OnMultiSuccess(DownloadMultiInfo i) { calls.add("msuccess"); }
        public void OnMultiFail(DownloadMultiInfo i) { calls.add("mfail"); }
        public void OnMultiCancel(DownloadMultiInfo i) { calls.add("mcancel"); }
        boolean has(String s) { return calls.contains(s); }
    }

    /**
     * Polls up to 1500 times with 20 ms sleeps, about 30 s, idling the main looper each time so
     * posted callbacks run. The final idle and assert turn a timeout into a test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The MD5 is taken from the served bytes, so a complete and correct download passes its check;
     * the file is saved as name plus ".bin" in DIR.
     */
    private static DownloadConfig config(String name, Rec rec) throws Exception {
        return new DownloadConfig().setUrl(base + name).setMd5(ResourceHost.md5(FILES.get("/" + name)))
                .setSavePath(DIR.getPath()).setFileName(name + ".bin").setDownloadListener(rec);
    }

    private static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(DIR, name + ".bin").toPath());
    }

    @Test
    public void getInstanceBeforeInitThrows() throws Exception {
        // Clears the private singleton to reach the uninitialized state and restores it in
        // finally, so later tests still find an instance.
        Field f = Downloader.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        Object saved = f.get(null);
        f.set(null, null);
        try {
            assertFalse(Downloader.isInitialized());
            assertThrows(IllegalStateException.class, Downloader::getInstance);
        } finally {
            f.set(null, saved);
        }
    }

    @Test
    public void unityInitInstanceFromJson() throws Exception {
        // sInstance is cleared before and after, so this JSON-built instance neither reuses
        // another test's instance nor leaks into the next one.
        Field f = Downloader.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        try {
            // unityInitInstance is private and static, so it is reached by reflection and given
            // its settings as one JSON string.
            java.lang.reflect.Method unity = Downloader.class.getDeclaredMethod("unityInitInstance", Context.class, String.class);
            unity.setAccessible(true);
            unity.invoke(null, RuntimeEnvironment.getApplication(),
                    "{\"appId\":\"7\",\"appChannel\":\"unity\",\"serverRegion\":1,\"downloadSetting\":\"{}\"}");
            Downloader d = Downloader.getInstance();
            // The channel read from the stored dependency must be the one given in the JSON.
            assertEquals("unity", ((DownloaderDepend) field(d, "mDepend")).getAppChannel());
            Rec rec = new Rec();
            int id = d.download(config("a", rec).setFileName("unity.bin"));
            await(() -> rec.has("success " + id));
        } finally {
            f.set(null, null);
        }
    }

    @Test
    public void downloadsTwoFilesWithNotification() throws Exception {
        Downloader d = dl();
        Rec rec = new Rec();
        // Only a asks for a notification, posted later under its download id.
        int a = d.download(config("a", rec).setShowNotification(true).setNotificationName("A"));
        int b = d.download(config("b", rec));
        // Asking with the same URL, MD5, save path and file name returns the id that download gave
        // a.
        assertEquals(a, d.getDownloadId(base + "a", ResourceHost.md5(FILES.get("/a")), DIR.getPath(), "a.bin"));
        await(() -> rec.has("success " + a) && rec.has("success " + b));
        for (int id : new int[]{a, b}) {
            for (String s : new String[]{"prepare ", "start ", "progress "}) assertTrue(s, rec.has(s + id));
        }
        assertArrayEquals(FILES.get("/a"), saved("a"));
        assertArrayEquals(FILES.get("/b"), saved("b"));
        // The same status value is expected of the finished multi download below.
        assertEquals(-3, d.getDownloadInfo(a).getStatus());
        Context ctx = (Context) field(d, "mContext");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(a));
        assertTrue(EVENTS.stream().anyMatch(e -> e.startsWith("downloader_task_result")));
    }

    @Test
    public void pauseResumesToSameMd5AndCancelDeletes() throws Exception {
        Downloader d = dl();
        Rec rec = new Rec();
        // create, then start, so the throttle is in place before any byte arrives and the pause
        // lands partway through the 600,000 bytes.
        int id = d.create(config("big", rec));
        d.setThrottleNetSpeed(id, 100);
        d.start(id);
        await(() -> rec.has("progress " + id));
        d.pause(id);
        await(() -> rec.has("pause " + id));
        assertFalse(d.isDownloading(id));
        // Partial data sits in big.bin.tmp and must lie strictly between empty and complete.
        long part = new File(DIR, "big.bin.tmp").length();
        assertTrue("saved " + part, part > 0 && part < 600_000);
        // The throttle is lifted before resuming so the rest of the file arrives quickly.
        d.setThrottleNetSpeed(id, 0);
        d.start(id);
        await(() -> rec.has("success " + id));
        assertEquals(ResourceHost.md5(FILES.get("/big")), ResourceHost.md5(saved("big")));
        // The resume must ask for "bytes=<saved length>-", so the server sends only the remainder
        // and the MD5 still matches.
        assertTrue(RANGES.contains("/big bytes=" + part + "-"));

        Rec again = new Rec();
        // download with a config equal to the finished task's returns that task's id, not a new
        // one.
        assertEquals(id, d.download(config("big", again).setThrottleNetSpeed(100)));
        await(() -> again.has("progress " + id));
        // After the cancel, neither the temp file nor the completed big.bin from the first run
        // remains.
        d.cancel(id, false);
        await(() -> again.has("cancel " + id));
        assertFalse(new File(DIR, "big.bin.tmp").exists());
        assertFalse(new File(DIR, "big.bin").exists());
    }

    @Test
    public void multiDownloadReportsEachFile() throws Exception {
        Downloader d = dl();
        Rec rec = new Rec();
        DownloadMultiConfig multi = new DownloadMultiConfig().setDownloadListener(rec).setDownloadMultiListener(rec);
        // Each file has a null listener of its own; the multi config's listeners still receive the
        // per-file callbacks.
        for (String n : new String[]{"m1", "m2", "m3"}) multi.addConfig(config(n, null));
        int id = d.downloadMulti(multi);
        assertEquals(id, d.getMultiDownloadId(multi));
        await(() -> rec.has("msuccess"));
        // distinct removes repeats, so three entries mean three different ids each reported
        // success.
        assertEquals(3, rec.calls.stream().filter(c -> c.startsWith("success ")).distinct().count());
        assertTrue(rec.has("mstart"));
        DownloadMultiInfo info = d.getDownloadMultiInfo(id);
        assertEquals(-3, info.getStatus());
        assertEquals(3, info.getDownloadInfoList().size());
        for (String n : new String[]{"m1", "m2", "m3"}) assertArrayEquals(FILES.get("/" + n), saved(n));
    }

    @Test
    public void checkedMistakes() throws Exception {
        Downloader d = dl();
        // A null config and an empty multi config both return -1 instead of an id.
        assertEquals(-1, d.download((DownloadConfig) null));
        assertEquals(-1, d.downloadMulti(new DownloadMultiConfig()));
        // Text that is not JSON is rejected with false; a valid setting is accepted.
        assertFalse(d.updateGlobalSetting("not json"));
        assertTrue(d.updateGlobalSetting("{\"retry_count\":0}"));
        Rec rec = new Rec();
        // A hex MD5 that does not match the bytes fails the download and leaves no bad.bin. An
        // unknown path gets a 404, recorded as the error message "HTTP 404".
        int bad = d.download(config("a", rec).setMd5("0123456789abcdef0123456789abcdef").setFileName("bad.bin"));
        int missing = d.download(config("a", rec).setUrl(base + "nothing").setFileName("missing.bin"));
        await(() -> rec.has("fail " + bad) && rec.has("fail " + missing));
        assertFalse(new File(DIR, "bad.bin").exists());
        assertEquals("HTTP 404", d.getDownloadInfo(missing).getErrorMsg());
    }

    @Test
    public void onlyWifiWaitsUntilWifi() throws Exception {
        Downloader d = dl();
        Context ctx = (Context) field(d, "mContext");
        // Reports a connected mobile network first, so the WiFi-only task has to wait.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Rec rec = new Rec();
        int id = d.create(config("b", rec).setFileName("wifi.bin"));
        d.setOnlyWifi(id, true);
        d.start(id);
        // Waits for status 3 while the task holds for WiFi, during which isDownloading still
        // returns true.
        await(() -> d.getDownloadInfo(id).getStatus() == 3);
        assertTrue(d.isDownloading(id));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the receiver Downloader registered belongs to the first test's application
        new NetworkStatusReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the receiver has seen the WiFi network, the waiting task resumes and finishes.
        await(() -> rec.has("success " + id));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
