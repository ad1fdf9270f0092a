/*
 * Tests a resource downloader end to end against local ResourceHost servers that each test starts.
 * Each test obtains a downloader from the factory for a key and a parent/sub directory. It runs
 * init against a host URL, with backups or patch URLs in some tests, and blocks on a listener
 * latch. It then starts batch downloads and waits again before checking files on disk and the
 * downloader's counters. The Init and Batch listeners at the bottom turn asynchronous callbacks
 * into sorted path lists and latches, so the assertions do not depend on callback order or thread.
 */
package com.bytedance.ttgame.tgrpdownloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubs.server.ResourceHost;

@RunWith(RobolectricTestRunner.class)
public class TGRPDownloaderTest {
    /**
     * Gives each test a fresh root directory, so files from an earlier test never count as already
     * downloaded.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every host started through host() is added here, so stopHosts can shut it down even when an
     * assertion fails partway through a test.
     */
    private final List<ResourceHost> hosts = new ArrayList<>();

    @After
    public void stopHosts() {
        for (ResourceHost host : hosts) {
            host.stop();
        }
    }

    @Test
    public void initDownloadCheckAndUpdate() throws Exception {
        // The strings after the bytes are tags. "ui" appears on a.txt, b.txt and maps/d.txt, which
        // gives the count of 3 checked below.
        ResourceHost host = host()
                .put("a.txt", "alpha".getBytes(UTF_8), "hd", "ui")
                .put("b.txt", "bravo".getBytes(UTF_8), "hd", "ui")
                .put("maps/c.txt", "charlie".getBytes(UTF_8), "sd", "maps")
                .put("maps/d.txt", "delta".getBytes(UTF_8), "sd", "maps", "ui")
                .put("maps/e.txt", "echo".getBytes(UTF_8), "sd");
        String parent = folder.getRoot().getPath();
        // Files land under parent/res, as the later read of res/maps/c.txt shows.
        TGRPDownloader downloader = obtain("pkg", parent, "res");
        Init init = init(downloader, host.url());
        // paths() sorts these lists, so this order holds whatever order the downloader used. On a
        // first init every resource counts as added.
        assertEquals(Arrays.asList("a.txt", "b.txt", "maps/c.txt", "maps/d.txt", "maps/e.txt"), init.added);
        assertEquals(Collections.emptyList(), init.deleted);
        assertEquals(Collections.emptyList(), init.modified);
        assertTrue(downloader.isInited());
        assertEquals(5, downloader.getResCount());
        assertEquals(3, downloader.getResInfoListByLabel("ui").size());

        Global global = new Global();
        // Registered before any download, so its all-success callback can fire once the second
        // batch fetches the last files.
        downloader.registerGlobalDownloadListener(global);
        Batch ui = new Batch();
        downloader.downloadByLabel("ui", ui);
        ui.await();
        assertEquals(Arrays.asList("a.txt", "b.txt", "maps/d.txt"), ui.complete);
        // 15 is the size of the three ui files: alpha, bravo and delta are five bytes each.
        assertEquals(15, downloader.getDownloadedBytesByLabel("ui"));
        // The two files left are maps/c.txt and maps/e.txt, which carry no ui tag.
        assertEquals(2, downloader.getNotDownloadedResInfoList().size());
        assertFalse(downloader.isAllFilesDownloaded());

        Batch rest = new Batch();
        // Only c.txt and e.txt are still missing at this point. The failed list must come back
        // empty, not null.
        downloader.downloadAllRes(rest);
        rest.await();
        assertEquals(Collections.emptyList(), rest.failed);
        assertTrue(global.allDone.await(10, SECONDS));
        assertTrue(downloader.isAllFilesDownloaded());
        // Both totals reach 26 bytes here: 5 + 5 + 7 + 5 + 4.
        assertEquals(downloader.getAllResDataTotalBytes(), downloader.getAllResDataDownloadedBytes());
        assertEquals("charlie", new String(Files.readAllBytes(new File(parent, "res/maps/c.txt").toPath()), UTF_8));

        // The new text has the same length with one letter changed, so the check must compare
        // content and not only file size.
        Files.write(new File(parent, "res/maps/c.txt").toPath(), "chArlie".getBytes(UTF_8));
        assertFalse(downloader.isResFileCorrect("maps/c.txt"));
        assertTrue(downloader.isResFileCorrect("a.txt"));

        // The host now serves a changed b.txt, drops maps/e.txt and adds f.txt. A second init must
        // sort each of these paths into modified, deleted or added.
        host.put("b.txt", "bravo 2".getBytes(UTF_8), "hd", "ui").remove("maps/e.txt")
                .put("f.txt", "foxtrot".getBytes(UTF_8), "hd");
        Init update = init(downloader, host.url());
        assertEquals(Collections.singletonList("f.txt"), update.added);
        assertEquals(Collections.singletonList("maps/e.txt"), update.deleted);
        assertEquals(Collections.singletonList("b.txt"), update.modified);
        // The count is still 5: a, b, c, d and f, after e is removed and f is added.
        assertEquals(5, downloader.getResCount());
        // The copy of b.txt fetched earlier no longer counts as downloaded once its entry is
        // modified.
        assertFalse(downloader.isResFileDownloaded("b.txt"));
        TGRPDownloaderFactory.delete(downloader);
    }

    @Test
    public void unreachableHostFallsBackToBackupAndFailsWithNone() throws Exception {
        ResourceHost live = host().put("a.txt", "alpha".getBytes(UTF_8), "hd", "ui");
        ResourceHost dead = host();
        // The URL is read before the host stops, so during init it names a port with nothing
        // listening on it.
        String deadUrl = dead.url();
        dead.stop();
        String parent = folder.getRoot().getPath();

        TGRPDownloader downloader = obtain("fallback", parent, "one");
        // The dead host is the primary and the live one is a backup. Init still succeeds and a.txt
        // downloads, so the backup served both the list and the file.
        assertEquals(Collections.singletonList("a.txt"), init(downloader, deadUrl, live.url()).added);
        Batch all = new Batch();
        downloader.downloadAllRes(all);
        all.await();
        assertEquals(Collections.singletonList("a.txt"), all.complete);

        TGRPDownloader none = obtain("none", parent, "two");
        // With the same dead URL as primary and backup there is nothing to fall back to. The
        // helper returns the listener after onInitFail, so code holds the error.
        Init failed = init(none, deadUrl, deadUrl);
        assertEquals(TGRPInitListener.ERROR_HOST_UNREACHABLE, failed.code);
        assertFalse(none.isInited());
        // The listener-less downloadAllRes returns -1 on a downloader whose init failed.
        assertEquals(-1, none.downloadAllRes());
    }

    @Test
    public void pauseResumeAndDeleteWithResourceListener() throws Exception {
        // big.bin is 300,000 bytes, so under the throttle it is still in flight when the pause
        // arrives; small.txt is a single byte.
        ResourceHost host = host().put("dir/big.bin", new byte[300_000], "hd").put("dir/small.txt", "s".getBytes(UTF_8), "sd");
        TGRPDownloader downloader = obtain("pause", folder.getRoot().getPath(), "res");
        init(downloader, host.url());
        Res res = new Res();
        // One transfer at a time plus a throttle of 50,000 keeps the task slow enough to pause.
        // The setters return the downloader, so they chain.
        downloader.registerResInfoDownloadListener(res).setMaxParallelCount(1).setThrottleNetSpeed(50_000);
        Batch paused = new Batch();
        // The returned id names this directory task for pauseDownload.
        int id = downloader.downloadResInDirectory("dir", paused);
        // Polls every 10 ms, for about 10 seconds at most, until big.bin has reported progress, so
        // the pause lands mid-transfer.
        for (int i = 0; i < 1000 && !res.events.contains("progress dir/big.bin"); i++) Thread.sleep(10);
        // Both files of the directory task are counted, although only one may transfer at a time.
        assertEquals(2, downloader.getDownloadingFileCount());
        downloader.pauseDownload(id);
        paused.await();
        // A paused batch still ends through onBatchEnd, with ERROR_PAUSED as its code.
        assertEquals(TGRPResInfoDownloadListener.ERROR_PAUSED, paused.code);
        // The per-file pause event is polled for separately, since it is not assumed to arrive
        // before the batch callback.
        for (int i = 0; i < 1000 && !res.events.contains("pause dir/big.bin"); i++) Thread.sleep(10);
        assertTrue(res.events.contains("pause dir/small.txt"));
        assertEquals(0, downloader.getDownloadingFileCount());

        // 0 is used here to lift the limit, so the remaining bytes finish within the 20-second
        // wait.
        downloader.setThrottleNetSpeed(0);
        Batch rest = new Batch();
        // Downloading the whole list again finishes both big.bin and small.txt, and both must end
        // up in complete.
        downloader.downloadResList(downloader.getResInfoList(), rest);
        rest.await();
        assertEquals(Arrays.asList("dir/big.bin", "dir/small.txt"), rest.complete);
        assertTrue(res.events.containsAll(Arrays.asList("start dir/big.bin", "success dir/big.bin")));
        // deleteRes returns true, and afterwards the file no longer counts as downloaded.
        assertTrue(downloader.deleteRes("dir/small.txt"));
        assertFalse(downloader.isResFileDownloaded("dir/small.txt"));
    }

    @Test
    public void modifiedResourceIsPatched() throws Exception {
        // v2 copies v1 except at i = 0, 1000, 2000, 3000 and 4000, where it holds 1. For example,
        // at i = 1000 v1 holds (byte) 7000 = 88 while v2 holds 1.
        byte[] v1 = new byte[4096], v2 = new byte[4096];
        for (int i = 0; i < v1.length; i++) {
            v1[i] = (byte) (i * 7);
            v2[i] = (byte) (i % 1000 == 0 ? 1 : i * 7);
        }
        File dir = folder.newFolder();
        Files.write(new File(dir, "v1").toPath(), v1);
        Files.write(new File(dir, "v2").toPath(), v2);
        // Builds the patch with the external bsdiff tool, which must be on the path; a nonzero
        // exit fails the test here.
        assertEquals(0, new ProcessBuilder("bsdiff", "v1", "v2", "patch").directory(dir).start().waitFor());
        ResourceHost host = host().put("big.bin", v1, "hd");
        // The patch host serves the file under a name built from the checksums of the old and new
        // content, joined by an underscore.
        ResourceHost patches = host()
                .putFile(ResourceHost.md5(v1) + "_" + ResourceHost.md5(v2) + ".patch", Files.readAllBytes(new File(dir, "patch").toPath()));
        String parent = folder.getRoot().getPath();
        String[] patchUrls = {patches.url()};
        TGRPDownloader downloader = obtain("patch", parent, "res");
        Init init = new Init();
        // This init overload takes backups (none here) and patch URLs. registerInitListener
        // returns the downloader, which allows the chain.
        downloader.registerInitListener(init).init(host.url(), new String[0], patchUrls);
        assertTrue(init.done.await(20, SECONDS));
        Batch first = new Batch();
        downloader.downloadAllRes(first);
        // After this download, v1 is on disk as the base the patch applies to.
        first.await();

        // Only the patch can give the new file: the host's own copy is wrong.
        host.put("big.bin", v2, "hd").putFile("big.bin", new byte[4096]);
        Init update = new Init();
        // Obtaining with the same key and directories again picks up the v1 already on disk, which
        // is why init reports big.bin as modified rather than added.
        TGRPDownloader again = obtain("patch", parent, "res").registerInitListener(update);
        again.init(host.url(), new String[0], patchUrls);
        assertTrue(update.done.await(20, SECONDS));
        assertEquals(Collections.singletonList("big.bin"), update.modified);
        Batch second = new Batch();
        again.downloadAllRes(second);
        second.await();
        assertEquals(Collections.singletonList("big.bin"), second.complete);
        // Correct here means the file now matches v2, which only patching v1 can produce.
        assertTrue(again.isResFileCorrect("big.bin"));
    }

    /**
     * Starts a host and records it for stopHosts.
     */
    private ResourceHost host() throws Exception {
        ResourceHost host = new ResourceHost().start();
        hosts.add(host);
        return host;
    }

    /**
     * Goes through the factory with the Robolectric application context. The key selects the
     * downloader, and parent plus sub give its download directory.
     */
    private static TGRPDownloader obtain(String key, String parent, String sub) {
        return TGRPDownloaderFactory.obtain(RuntimeEnvironment.getApplication(), key, parent, sub);
    }

    /**
     * Registers the listener before init so no callback is missed, then waits up to 20 seconds for
     * either outcome. Failure also counts the latch down, so callers must check the returned Init
     * themselves.
     */
    private static Init init(TGRPDownloader downloader, String host, String... backups) throws Exception {
        Init init = new Init();
        downloader.registerInitListener(init);
        downloader.init(host, backups);
        assertTrue(init.done.await(20, SECONDS));
        return init;
    }

    /**
     * Sorting lets the results be compared with fixed expected lists whatever order the downloader
     * used.
     */
    private static List<String> paths(List<ResInfo> list) {
        List<String> paths = new ArrayList<>();
        for (ResInfo resInfo : list) {
            paths.add(resInfo.getResPath());
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Captures the outcome of one init. The path lists stay null if init fails, and code stays 0
     * if it succeeds.
     */
    private static class Init implements TGRPInitListener {
        final CountDownLatch done = new CountDownLatch(1);
        List<String> added, deleted, modified;
        int code;

        @Override
        public void onInitSuccess(List<ResInfo> addResList, List<ResInfo> deleteResList, List<ResInfo> modifyResList) {
            added = paths(addResList);
            deleted = paths(deleteResList);
            modified = paths(modifyResList);
            done.countDown();
        }

        @Override
        public void onInitFail(int errorCode, String errorMsg) {
            code = errorCode;
            done.countDown();
        }
    }

    /**
     * Records how one batch ended; its start and progress callbacks are ignored.
     */
    private static class Batch implements TGRPBatchDownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        List<String> complete, failed;
        int code;

        /**
         * Fails the test if the batch has not ended within 20 seconds.
         */
        void await() throws InterruptedException {
            assertTrue(done.await(20, SECONDS));
        }

        @Override
        public void onBatchStart(List<ResInfo> resList) {
        }

        @Override
        public void onBatchProgress(long progressNow, long progressMax) {
        }

        @Override
        public void onBatchEnd(List<ResInfo> completeList, List<ResInfo> failedList, int errorCode, String errorMsg) {
            complete = paths(completeList);
            failed = paths(failedList);
            code = errorCode;
            done.countDown();
        }
    }

    /**
     * A copy-on-write list lets download threads add events while the test thread polls the list
     * with contains.
     */
    private static class Res implements TGRPResInfoDownloadListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onResDownloadStart(ResInfo r) { events.add("start " + r.resPath); }

        public void onResDownloadPause(ResInfo r) { events.add("pause " + r.resPath); }

        public void onResDownloadSuccess(ResInfo r) { events.add("success " + r.resPath); }

        public void onResDownloadFail(ResInfo r, int code, String msg) { events.add("fail " + r.resPath); }

        public void onResDownloadProgress(ResInfo r, long now, long max) { events.add("progress " + r.resPath); }
    }

    /**
     * Only the all-success callback is used, to signal that every resource is on disk.
     */
    private static class Global implements TGRPGlobalDownloadListener {
        final CountDownLatch allDone = new CountDownLatch(1);

        @Override
        public void onAddToDownloadQueue(List<ResInfo> addResList) {
        }

        @Override
        public void onProgress(long progressNow, long progressMax) {
        }

        @Override
        public void onDownloadQueueEmpty(List<ResInfo> completeList, List<ResInfo> failedList, int errorCode, String errorMsg) {
        }

        @Override
        public void onAllResDownloadSuccess() {
            allDone.countDown();
        }
    }
}
