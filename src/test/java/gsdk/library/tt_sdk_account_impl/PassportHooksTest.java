/*
 * Robolectric tests that start the game SDK and then check the hooks that AccountConfigProvider
 * builds: its network executor against a loopback HTTP echo server, its monitor against the AppLog
 * helpers, and the Turing verify dialog together with the shark processing dialog. Each test calls
 * start() first so that GameSdk holds a config before the provider or dialogs are created. The
 * dialog test changes the returned config after start and expects the Turing config to follow it.
 * Static hooks on TuringSdk and TuringVerifyImpl are reset in a finally block so later tests see
 * defaults.
 */
package gsdk.library.tt_sdk_account_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gsdk.library.wrapper_account.NetworkExecutor;
import gsdk.library.wrapper_account.NetworkHeader;
import gsdk.library.wrapper_account.NetworkResponse;
import gsdk.library.wrapper_account.TuringConfig;
import gsdk.library.wrapper_account.TuringSdk;
import gsdk.library.wrapper_account.VerifyService;
import gsdk.library.wrapper_applog.AppLogDeviceInfo;
import gsdk.library.wrapper_applog.AppLogHelper;

/** What AccountConfigProvider hands the passport SDK: network executor, monitor and Turing dialog. */
@RunWith(RobolectricTestRunner.class)
public class PassportHooksTest {
    /**
     * Builds the smallest config the tests need, with the IPv6 probe pointed at the loopback
     * address ::1, and returns it so a caller can still change fields after the SDK has started.
     */
    private static SdkConfig start() {
        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.channel = "gp";
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
        return config;
    }

    @Test
    public void executorSendsGetAndPostWithHeaders() throws Exception {
        start();
        // Port 0 lets the system pick a free port, read back through getAddress(); a backlog of 0
        // means the system default.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            // The echo answers with "method token body" in one string, so each assertion sees the
            // HTTP method, the X-Tt-Token header and the request body together.
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Tt-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Answer", "yes");
            // A status other than 200 lets the assertion tell a passed-through status from a
            // default one.
            exchange.sendResponseHeaders(201, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/passport/user/info/";
            List<NetworkHeader> headers = new ArrayList<>();
            headers.add(new NetworkHeader("X-Tt-Token", "abc"));
            NetworkExecutor executor = new AccountConfigProvider(RuntimeEnvironment.getApplication()).getNetwork();
            NetworkResponse get = executor.executeGet(0, url, headers);
            NetworkResponse post = executor.executePost(0, url, Collections.singletonMap("email", "a@b.c"), headers);
            assertEquals(201, get.getStatusCode());
            // A GET sends no body, so the echo ends in a space: "GET" + " " + "abc" + " " + ""
            // gives "GET abc ".
            assertEquals("GET abc ", get.getBody());
            assertEquals("POST abc email=a%40b.c", post.getBody());
            // Null headers are accepted; the missing header makes getFirst return null, which
            // string concatenation renders as "null".
            assertEquals("GET null ", executor.executeGet(0, url, null).getBody());
            boolean answered = false;
            // Header names are matched ignoring case because the response may not keep the case
            // the server used.
            for (NetworkHeader h : post.getHeaders()) answered |= "X-Answer".equalsIgnoreCase(h.getName()) && "yes".equals(h.getValue());
            assertTrue(answered);
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void monitorForwardsToAppLog() throws Exception {
        start();
        AccountConfigProvider provider = new AccountConfigProvider(RuntimeEnvironment.getApplication());
        // Expects the event to be readable by its name through AppLogHelper.lastEvent, and the
        // second argument of setAppLogInfo to become the AppLog device id.
        provider.getMonitor().onEvent("passport_login_event", new JSONObject().put("k", 7));
        provider.getMonitor().setAppLogInfo(42L, "did-42");
        assertEquals(7, AppLogHelper.lastEvent("passport_login_event").getInt("k"));
        assertEquals("did-42", AppLogDeviceInfo.getDeviceId());
        assertTrue(provider.getIBdTruing() instanceof TuringVerifyImpl);
    }

    @Test
    public void turingDialogsReportPassOrFail() {
        SdkConfig config = start();
        // Set after start, yet the assertions below expect region 20 to show up as REGION_USA_EAST
        // in the Turing config.
        config.serverRegion = 20;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog needs a host activity; this static setting is cleared in the finally block.
        TuringVerifyImpl.Companion.setVerifyDialogActivity(activity);
        // One-element arrays let the anonymous callbacks store results that the test reads
        // afterwards.
        String[] seen = new String[1];
        VerifyService.VerifyResultCallback result = new VerifyService.VerifyResultCallback() {
            @Override
            public void onSuccess() {
                seen[0] = "pass";
            }

            @Override
            public void onFail() {
                seen[0] = "fail";
            }
        };
        try {
            new TuringVerifyImpl().showVerifyDialog(1104, result);
            // Callbacks are posted to the main looper, so it must be idled before the result is
            // asserted.
            ShadowLooper.idleMainLooper();
            assertEquals("pass", seen[0]);
            assertEquals(1104, TuringSdk.getInstance().getConfig().getChallengeCode());
            assertEquals(TuringConfig.TuringRegionType.REGION_USA_EAST, TuringSdk.getInstance().getConfig().getRegionType());

            // A non-zero resultCode makes the next verification fail with that code, as the fail
            // callback below expects; it is reset to 0 in the finally block.
            TuringSdk.resultCode = 3;
            int[] failCode = new int[1];
            SharkProcessingHelper.showSharkProcessingDialog(activity, -30001, new SharkProcessingHelper.SharkCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(int errorCode, JSONObject message, SharkProcessingHelper.SharkCallback callback) {
                    failCode[0] = errorCode;
                }
            });
            ShadowLooper.idleMainLooper();
            assertEquals(3, failCode[0]);
            // The shark dialog for -30001 is expected to run Turing with challenge code 1105, not
            // the 1104 used above.
            assertEquals(1105, TuringSdk.getInstance().getConfig().getChallengeCode());
            assertTrue(SharkProcessingHelper.INSTANCE.isVerifyFail(failCode[0]));
        } finally {
            TuringSdk.resultCode = 0;
            TuringVerifyImpl.Companion.setVerifyDialogActivity(null);
        }
    }
}
