/*
 * Tests several main-module pieces after a fresh GameSdk.start. It covers a SharedPreferences view
 * over the cache service, loading sub-modules by name, and the user-info DAO's token encryption
 * and error handling. It also covers a set of reporters, whose events are read back from the
 * monitor service and the app-log helper. Services come from ModuleManager after start has
 * registered them, and monitor().last(name) gives the latest JSON logged for an event name.
 */
package gsdk.impl.main.DEFAULT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;
import com.bytedance.ttgame.module.database.api.UserInfoDao;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.module.gpm.api.IGPMService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import gsdk.library.tt_sdk_account_impl.LoginSceneReportManager;
import gsdk.library.wrapper_applog.AppLogHelper;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private SdkConfig config;

    /**
     * Runs before every test, so each test calls GameSdk.start with this config before reading
     * services.
     */
    @Before
    public void start() {
        config = new SdkConfig();
        config.appId = "1234";
        config.accountServerUrl = "http://127.0.0.1:0/";
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
    }

    /**
     * Casts to the concrete service so tests can read back the last event logged under a name.
     */
    private SdkMonitorLogService monitor() {
        return (SdkMonitorLogService) ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class);
    }

    @Test
    public void cacheSharedPreferencesCommitsAndNotifies() {
        ICacheService cache = ModuleManager.INSTANCE.getService(ICacheService.class);
        CacheSharedPreferences prefs = new CacheSharedPreferences("csp_repo", cache);
        List<String> heard = new ArrayList<>();
        // Collects the key of each change notification.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> heard.add(key);
        prefs.registerOnSharedPreferenceChangeListener(listener);

        // One commit with two puts notifies both keys, and commit must return true.
        assertTrue(prefs.edit().putString("name", "ann").putInt("level", 3).commit());
        assertTrue(heard.contains("name") && heard.contains("level"));
        assertEquals("ann", prefs.getString("name", null));
        assertEquals(3, prefs.getInt("level", 0));
        // getAll returns the int as an Integer equal to 3.
        assertEquals(3, prefs.getAll().get("level"));

        // clear takes effect before the puts in the same edit, so kept survives while name is
        // gone.
        prefs.edit().clear().putBoolean("kept", true).commit();
        assertFalse(prefs.contains("name"));
        assertTrue(prefs.getBoolean("kept", false));
        // The apply must show before the next contains call, as the assertion below needs.
        prefs.edit().remove("kept").apply();
        assertFalse(prefs.contains("kept"));

        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // Unregistering a listener a second time must not throw.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        heard.clear();
        prefs.edit().putLong("t", 1L).commit();
        // After unregistering, a commit notifies no one.
        assertTrue(heard.isEmpty());

        // optBoolean reads the settings repo: the value written there on the next line is what it
        // returns afterwards.
        assertFalse(cache.optBoolean("gsdk_webview_detached_process", false));
        cache.putBoolean(ICacheService.SETTINGS_REPO, "gsdk_webview_detached_process", true);
        assertTrue(cache.optBoolean("gsdk_webview_detached_process", false));
    }

    @Test
    public void subModulesStart() throws Exception {
        IGPMService before = ModuleManager.INSTANCE.getService(IGPMService.class);
        // initModule replaces the GPM service with a new instance, as the next two checks confirm.
        SubModuleLoader.INSTANCE.initModule("gpm", RuntimeEnvironment.getApplication(), config);
        assertNotNull(ModuleManager.INSTANCE.getService(IGPMService.class));
        assertNotSame(before, ModuleManager.INSTANCE.getService(IGPMService.class));
        // A login success produces a gsdk_gpm monitor event with scene m_login, success 1 and the
        // login way under extra.
        LoginSceneReportManager.reportLoginSuccess("email");
        JSONObject gpm = monitor().last("gsdk_gpm");
        assertEquals("m_login", gpm.getJSONObject("category").getString("scene"));
        assertEquals(1, gpm.getJSONObject("metric").getInt("success"));
        assertEquals("email", gpm.getJSONObject("extra").getString("login_way"));

        // Loading gameinfo writes the config's app id into the gsdk_game_info repo.
        SubModuleLoader.INSTANCE.initModule("gameinfo", RuntimeEnvironment.getApplication(), config);
        ICacheService cache = ModuleManager.INSTANCE.getService(ICacheService.class);
        assertEquals("1234", cache.getString("gsdk_game_info", "app_id", null));
        // An unknown module name ends in NullPointerException rather than being ignored.
        assertThrows(NullPointerException.class,
                () -> SubModuleLoader.INSTANCE.initModule("nope", RuntimeEnvironment.getApplication(), config));
    }

    @Test
    public void daoStoresTokensEncrypted() {
        UserInfoDao dao = ModuleManager.INSTANCE.getService(IMainInternalService.class).getUserInfoDao();
        UserInfoData data = new UserInfoData();
        data.userId = 42;
        data.userType = 17;
        data.token = "secret-token-42";
        data.loginTime = 100;
        dao.saveUserInfo(data);
        // Saving leaves the caller's object holding the plain token.
        assertEquals("secret-token-42", data.token);

        // Opens the DAO's database file directly to see what was stored in the token column.
        String path = RuntimeEnvironment.getApplication().getDatabasePath(UserInfoDatabase.DB_NAME).getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT token FROM user_info WHERE user_id = ?", new String[]{"42"})) {
            assertTrue(c.moveToFirst());
            // The stored value differs from the token and does not contain its plain text.
            assertNotEquals("secret-token-42", c.getString(0));
            assertFalse(c.getString(0).contains("secret"));
        }
        db.close();

        // Both read paths return the decrypted token.
        assertEquals("secret-token-42", dao.getUserInfo(42).token);
        assertEquals("secret-token-42", dao.getHistoryAccountByThread().get(0).token);
        dao.deleteUserInfo(42);
        assertNull(dao.getUserInfo(42));

        // Dropping the table shows that read and delete errors reach the caller as SQLiteException
        // instead of being swallowed.
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE user_info");
        db.close();
        assertThrows(SQLiteException.class, () -> dao.getUserInfo(42));
        assertThrows(SQLiteException.class, () -> dao.deleteUserInfo(42));
    }

    @Test
    public void reportersSendTheirEvents() throws Exception {
        // An error status goes to both the app log and the monitor. In the app-log event the error
        // code and device id sit two levels down, under extra and then extra again.
        MonitorReporter.INSTANCE.reportStatus("r_service", MonitorReporter.STATUS_ERROR, 5, "bad");
        JSONObject extra = AppLogHelper.lastEvent("r_service").getJSONObject("extra").getJSONObject("extra");
        assertEquals(5, extra.getInt("error_code"));
        assertNotNull(extra.getString("device_id"));
        // STATUS_ERROR appears as status 1 in the monitor event, and STATUS_OK below appears as 0.
        assertEquals(1, monitor().last("r_service").getJSONObject("category").getInt("status"));

        CdKeyReporter.INSTANCE.reportStatus(CdKeyReporter.STATUS_OK, null, null);
        assertEquals(0, monitor().last("gsdk_cdkey_service").getJSONObject("category").getInt("status"));

        // Region and language reach both the app-log and the monitor events.
        DebugMonitor.INSTANCE.requestAnnouncement("sg", "en");
        assertEquals("sg", AppLogHelper.lastEvent("game_debug_monitor").getString("game_region"));
        assertEquals("en", monitor().last("game_debug_monitor").getString("game_language"));

        // The location error code is nested under extra.extra in the monitor event.
        LocationStatusReporterKt.reportLocationStatus(-3, "denied");
        assertEquals(-3, monitor().last("gsdk_location_status_error").getJSONObject("extra")
                .getJSONObject("extra").getInt("error_code"));

        // The simulator type appears at the top level of the simulator_end app-log event.
        SimulatorMonitor.reportSimulatorEnd(5, "goldfish", 1, "client");
        assertEquals("goldfish", AppLogHelper.lastEvent("simulator_end").getString("simulator_type"));

        // formatIpv4 prints the low byte first: 0x7F000001 holds 7F 00 00 01 from the top byte
        // down, so it prints 1.0.0.127.
        assertEquals("1.0.0.127", SpeedTestConfig.AddressUtils.formatIpv4(0x7F000001));
        assertTrue(SpeedTestConfig.AddressUtils.containsColon("::1"));
        // The exact values pin the factory's mapping for code 103 without a message and for code
        // 999 with one.
        assertEquals(-400009, GsdkErrorFactory.INSTANCE.createError(103, null, "x").getCode());
        assertEquals(-409999, GsdkErrorFactory.INSTANCE.createError(999, "m", "x").getCode());
    }
}
