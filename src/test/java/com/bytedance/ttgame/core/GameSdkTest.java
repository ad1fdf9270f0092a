/*
 * Robolectric tests that start the SDK with a minimal config aimed at a loopback address. They
 * check the services registered in ModuleManager, the hosts derived from the account server URL,
 * the events forwarded to AppLogHelper, and a CountDownTimer driven by the shadow main looper.
 * start is the shared setup that each test calls first.
 */
package com.bytedance.ttgame.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.ttgame.framework.module.util.CountDownTimer;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.main.internal.net.IRetrofitService;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;
import com.bytedance.ttgame.module.gpm.api.IGPMService;
import com.bytedance.ttgame.module.webview.api.IWebViewService;
import com.bytedance.ttgame.rocketapi.account.IAccountService;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gsdk.impl.core.DEFAULT.ServerUrls;
import gsdk.library.wrapper_applog.AppLogHelper;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    /**
     * Sets only app id, channel, account server URL and IPv6 probe address, then returns the same
     * object so tests can compare identity against it.
     */
    static SdkConfig start() {
        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.channel = "gp";
        config.accountServerUrl = "http://127.0.0.1:0/";
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
        return config;
    }

    @Test
    public void startServesTheSdkServices() {
        SdkConfig config = start();
        Application app = RuntimeEnvironment.getApplication();
        IMainInternalService main = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        assertSame(app, main.getAppContext());
        // assertSame requires the services to hand back the very config object passed to start,
        // not an equal copy.
        assertSame(config, main.getSdkConfig());
        assertNotNull(main.getDeviceId());
        assertSame(config, ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).getSdkConfig());
        for (Class<?> c : new Class<?>[]{ICacheService.class, IRetrofitService.class, ISdkMonitorLogService.class, IGPMService.class,
                IAccountService.class, IWebViewService.class}) {
            assertNotNull(c.getName(), ModuleManager.INSTANCE.getService(c));
        }
        // The passport host is the account server URL without its trailing slash; the token host
        // is only its host name.
        assertEquals("http://127.0.0.1:0", ChannelConstants.getHostToPassport());
        assertEquals("127.0.0.1", ChannelConstants.getTokenHosts());
        // The app log URL config must be the SG host object itself while serverRegion is still
        // unset.
        assertSame(ServerUrls.INSTANCE.getSgHosts(), AppLogHelper.getUrlConfig());
        // The config is changed after start, so the expected switch to the US hosts means
        // ServerUrls reads serverRegion from the live config at call time.
        config.serverRegion = 20;
        assertTrue(ServerUrls.INSTANCE.getHosts() == ServerUrls.INSTANCE.getUsHosts());
    }

    @Test
    public void eventsReachAppLog() throws Exception {
        start();
        IMainInternalService main = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        // Each event is read back by name through AppLogHelper.lastEvent. The interface statistics
        // arrive as gsdk_itf_statistics with interface_name beside the map entries, and
        // monitorEvent's category JSON is nested under "category".
        main.sendLog("t_send_log", new JSONObject().put("a", 1));
        main.sendItfStatistics("loginInterface", Collections.singletonMap("k", "v"));
        main.monitorEvent("t_monitor", new JSONObject().put("status", 0), null, new JSONObject());
        main.monitorCommonLog("t_common", new JSONObject().put("b", 2));
        assertEquals(1, AppLogHelper.lastEvent("t_send_log").getInt("a"));
        JSONObject itf = AppLogHelper.lastEvent("gsdk_itf_statistics");
        assertEquals("loginInterface", itf.getString("interface_name"));
        assertEquals("v", itf.getString("k"));
        assertEquals(0, AppLogHelper.lastEvent("t_monitor").getJSONObject("category").getInt("status"));
        assertEquals(2, AppLogHelper.lastEvent("t_common").getInt("b"));
    }

    @Test
    public void countDownTimerTicksOnMainLooperUntilCancelled() {
        List<Long> ticks = new ArrayList<>();
        // A one-element array, because the anonymous timers can only capture effectively final
        // locals but still need to set the flag.
        boolean[] finished = {false};
        // Counts down 5000 ms in 1000 ms steps and cancels itself on the third tick, so no later
        // tick arrives and onFinish must not run.
        CountDownTimer timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long left) {
                ticks.add(left);
                if (ticks.size() == 3) cancel();
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        };
        timer.start();
        // Advances the looper 10 s, well past the 5 s the timer would need, so onFinish would have
        // run if cancel had not stopped the timer.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, ticks.size());
        assertTrue(!finished[0]);

        // A second, uncancelled timer of 2000 ms reuses the still-false flag; 3 s of looper time
        // covers its end, so onFinish must run.
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long left) {
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        }.start();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(finished[0]);
    }
}
