/*
 * Tests two crash-handling pieces. A database plugin swallows SQLiteFullException only when
 * storage is full and the thread is not main. The default uncaught-exception handler installed by
 * SDK start swallows crashes that match stored JSON rules and passes the rest on with a report.
 * Disk fullness is faked through Robolectric's StatFs shadow on external storage.
 */
package gsdk.impl.main.DEFAULT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteFullException;
import android.os.Environment;

import com.bytedance.crash.CrashReports;
import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test
    public void fullDiskSqliteErrorIsSwallowedOnlyOffTheMainThread() throws Exception {
        // 100 blocks with none free or available makes external storage read as full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        CountDownLatch ran = new CountDownLatch(1);
        String[] listenerThread = new String[1];
        // The listener records which thread it runs on and releases the latch.
        DatabaseExceptionPlugin plugin = new DatabaseExceptionPlugin((thread, e) -> {
            listenerThread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        // handle returns true for a full disk on a worker thread and runs the listener
        // asynchronously, hence the wait on the latch.
        assertTrue(plugin.handle(new Thread("db-worker"), new SQLiteFullException("full")));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The listener ran on a thread named gsdk-background, not on the caller's thread.
        assertEquals("gsdk-background", listenerThread[0]);
        // The same error on a thread named main is not swallowed.
        assertFalse(plugin.handle(new Thread("main"), new SQLiteFullException("full")));

        // With half the blocks free the disk is not full, so even a worker-thread error is not
        // swallowed.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        assertFalse(plugin.handle(new Thread("db-worker"), new SQLiteFullException("full")));
    }

    /**
     * Building the exception inside this method puts CrashTest.boom at the top of its stack trace.
     * The first rule matches that class and method name.
     */
    private static IllegalStateException boom() {
        return new IllegalStateException("boom");
    }

    @Test
    public void installedHandlerSwallowsCrashesMatchingARule() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before GameSdk.start so that exceptions the guard passes on land in this list.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
        // Two rules: an IllegalStateException thrown from CrashTest.boom, and any OutOfMemoryError
        // wherever it comes from. They are stored after start and still take effect.
        ModuleManager.INSTANCE.getService(ICacheService.class).putString(ICacheService.SETTINGS_REPO,
                CrashGuard.KEY_CRASH_RULES, "[{\"exceptionClass\":\"java.lang.IllegalStateException\","
                        + "\"className\":\"gsdk.impl.main.DEFAULT.CrashTest\",\"methodName\":\"boom\"},"
                        + "{\"exceptionClass\":\"java.lang.OutOfMemoryError\"}]");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashGuard);
        Thread worker = new Thread("worker");

        // Matches the first rule, so nothing is passed on and a rule-hit event reaches the
        // monitor.
        handler.uncaughtException(worker, boom());
        assertTrue(passedOn.isEmpty());
        SdkMonitorLogService monitor = (SdkMonitorLogService) ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class);
        assertNotNull(monitor.last(CrashGuard.EVENT_RULE_HIT));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        // With storage full again, a database-full error from a worker thread is swallowed too.
        // The OutOfMemoryError on the next line matches the class-only rule.
        handler.uncaughtException(worker, new SQLiteFullException("full"));
        handler.uncaughtException(worker, new OutOfMemoryError("no cause"));
        assertTrue(passedOn.isEmpty());

        // Same class and message as boom(), but created here, so the top frame is this test method
        // and no rule matches.
        IllegalStateException other = new IllegalStateException("boom");
        handler.uncaughtException(worker, other);
        assertEquals(1, passedOn.size());
        // The latest crash report carries the SDK version, thread name, thread and file-descriptor
        // counts, and a root entry.
        Map<String, String> report = CrashReports.getReports().get(CrashReports.getReports().size() - 1);
        assertEquals("3.8.0.0", report.get("sdkVersion"));
        assertEquals("worker", report.get("thread"));
        assertTrue(Integer.parseInt(report.get("threadCount")) > 0);
        assertTrue(Integer.parseInt(report.get("fdCount")) > 0);
        assertNotNull(report.get("root"));
        // Restores the handler saved at the start of the test.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }
}
