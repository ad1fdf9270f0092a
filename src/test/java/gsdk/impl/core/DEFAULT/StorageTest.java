/*
 * Checks two storage pieces under Robolectric: a composite key-value store and the log facade's
 * mapping onto Android log levels. The composite reads from a main store and falls back to older
 * stores. The test writes only to the old store, reads through the composite, and checks what was
 * copied into main, where new writes go, and that remove and clear reach both stores.
 */
package gsdk.impl.core.DEFAULT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void compositeReadsFallBackAndCopiesIntoMain() {
        Context context = RuntimeEnvironment.getApplication();
        KevaStorage main = new KevaStorage();
        SharedPrefsStorage old = new SharedPrefsStorage();
        CompositeStorage storage = new CompositeStorage(main, Collections.singletonList(old));
        // The second argument is passed as null; the executor is a single background thread.
        storage.init(context, null, Executors.newSingleThreadExecutor());
        String repo = "st_repo";

        old.putString(repo, "name", "kept");
        old.putInt(repo, "level", 7);
        assertFalse(main.contains(repo, "name"));
        // A value found only in the old store is returned and copied into main on this read, as
        // the next line checks.
        assertEquals("kept", storage.getString(repo, "name", null));
        assertEquals("kept", main.getString(repo, "name", null));
        assertEquals(7, storage.getInt(repo, "level", 0));
        assertEquals(7, main.getInt(repo, "level", 0));
        assertTrue(storage.getRepoMap(repo).containsKey("name"));

        storage.putString(repo, "fresh", "x");
        assertTrue(main.contains(repo, "fresh"));
        // Writes go to main alone; the old store is not updated.
        assertFalse(old.contains(repo, "fresh"));

        storage.remove(repo, "name");
        // remove must clear the key from both stores, or the next read would fall back to the old
        // store and return the old value.
        assertFalse(main.contains(repo, "name") || old.contains(repo, "name"));
        assertEquals("d", storage.getString(repo, "name", "d"));
        storage.clear(repo);
        assertFalse(storage.contains(repo, "level"));
        // clear also empties the repo in the old store.
        assertTrue(old.getMap(repo).isEmpty());
    }

    @Test
    public void logFacadeKeepsEachLevel() {
        ShadowLog.clear();
        LogFacade.INSTANCE.verbose("v");
        LogFacade.INSTANCE.debug("d");
        // Several arguments are joined with ", " into one message, which gives "i, j".
        LogFacade.INSTANCE.info("i", "j");
        LogFacade.INSTANCE.error("e");
        // Every call logs under the tag Luffy in call order, so indexes 0 to 3 match the four
        // calls.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Luffy");
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals(Log.INFO, logs.get(2).type);
        assertEquals("i, j", logs.get(2).msg);
        assertEquals(Log.ERROR, logs.get(3).type);
    }
}
