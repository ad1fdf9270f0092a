/*
 * Exercises the network wrapper end to end against an in-process JDK HttpServer on a loopback
 * port. It covers DNS results from host preloading reaching per-request metrics through
 * HostResolver listeners, and CookieInterceptor sending and storing cookies through the default
 * CookieHandler. It also covers the SDK's own Retrofit client doing both after GameSdk.start, and
 * TimingEventListener recording redirects, status and failures. Each test gets a fresh server from
 * startServer. stopServer stops it and clears the default CookieHandler, so a CookieManager
 * installed by one test does not leak into the next.
 */
package gsdk.library.wrapper_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.net.IRetrofitService;
import com.bytedance.ttgame.sdk.module.account.api.AuthorizeApi;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetCallTest {

    private HttpServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back into port after start; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Redirect chain: the digit after "/r" counts the hops left, so /r2 answers 302 to
            // /r1, which answers 302 to /ok. Only one digit is read, and a bare "/r" would throw
            // at charAt(2).
            if (path.startsWith("/r")) {
                int hops = path.charAt(2) - '0';
                ex.getResponseHeaders().add("Location", hops > 1 ? "/r" + (hops - 1) : "/ok");
                // A length of -1 sends the 302 with no response body.
                ex.sendResponseHeaders(302, -1);
            } else {
                // Echoes the request's Cookie header as the body, so cookie tests see exactly what
                // was sent; with no Cookie header, String.valueOf turns the null into the text
                // "null".
                byte[] body = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes();
                // Every non-redirect answer also sets token=fresh, which the cookie tests then
                // look for in the store.
                ex.getResponseHeaders().add("Set-Cookie", "token=fresh");
                ex.getResponseHeaders().add("Content-Type", "text/plain");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            // Closing the exchange finishes the response on both branches.
            ex.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        CookieHandler.setDefault(null);
    }

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    @Test
    public void lookupOfPreloadedHostFillsMetricsOfTwoRequestsOnce() throws Exception {
        CountDownLatch preloaded = new CountDownLatch(1);
        // Waits up to 10 seconds for the preload callback, so the lookup below reads the cached
        // result rather than racing the preload.
        HostPreloadManager.getInstance().preload("localhost", result -> preloaded.countDown());
        assertTrue(preloaded.await(10, TimeUnit.SECONDS));
        DnsResult cached = DnsManager.getInstance().lookup("localhost");
        // The listeners must report the primary addresses first, then the secondary ones.
        List<String> expected = new ArrayList<>(cached.primaryAddresses);
        expected.addAll(cached.secondaryAddresses);

        HostResolver resolver = HostResolver.getInstance();
        RequestMetrics first = new RequestMetrics();
        RequestMetrics second = new RequestMetrics();
        // Two listeners on one host must both receive the same result.
        resolver.addListener("localhost", first);
        resolver.addListener("localhost", second);
        // OkHttp resolves localhost through the resolver during the call, and the explicit lookup
        // after it resolves the host again; both listeners must still show the preloaded source
        // and address list.
        OkHttpClient client = new OkHttpClient.Builder().dns(resolver).build();
        try (Response response = client.newCall(get("http://localhost:" + port + "/")).execute()) {
            assertEquals(200, response.code());
        }
        resolver.lookup("localhost");
        for (RequestMetrics metrics : Arrays.asList(first, second)) {
            assertEquals(DnsResult.Source.PRELOAD, metrics.dnsSource);
            assertEquals(expected, metrics.resolvedIps);
        }
        // Removing the listeners keeps them off the resolver instance that later tests get.
        resolver.removeListener("localhost", first);
        resolver.removeListener("localhost", second);
    }

    @Test
    public void cookieInterceptorSendsStoredCookieAndStoresTheOneSet() throws Exception {
        // A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL lets
        // the server's token cookie be kept.
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
        URI uri = URI.create("http://127.0.0.1:" + port + "/");
        // Seeds sid=abc for the server URI as if an earlier response had set it.
        cookies.put(uri, Collections.singletonMap("Set-Cookie", Collections.singletonList("sid=abc")));

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new CookieInterceptor()).build();
        try (Response response = client.newCall(get(uri + "echo")).execute()) {
            // The echo branch returns the Cookie header, so this proves the interceptor put the
            // stored cookie on the request.
            assertEquals("sid=abc", response.body().string());
        }
        // The server's Set-Cookie must have been written back into the default handler's store.
        assertTrue(cookies.getCookieStore().get(uri).toString().contains("token=fresh"));
    }

    @Test
    public void sdkStartPreloadsItsServerHostAndItsClientResolvesThereWithCookies() throws Exception {
        SdkConfig config = new SdkConfig();
        config.accountServerUrl = "http://localhost:" + port + "/";
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
        // Polls until the preload started by GameSdk.start has cached localhost, so the request
        // below can resolve from that cache.
        HostPreloadTest.await(() -> HostPreloadManager.getInstance().getCache().getHostCache("localhost") != null);
        RequestMetrics metrics = new RequestMetrics();
        HostResolver.getInstance().addListener("localhost", metrics);
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
        URI uri = URI.create(config.accountServerUrl);
        cookies.put(uri, Collections.singletonMap("Set-Cookie", Collections.singletonList("sid=abc")));

        // Goes through the SDK's own Retrofit service. A body of sid=abc shows its client sends
        // stored cookies, and the PRELOAD source checked below shows it resolved through the
        // preloaded host cache.
        String body = ModuleManager.INSTANCE.getService(IRetrofitService.class).createNewRetrofit(config.accountServerUrl)
                .create(AuthorizeApi.class).ttAccountWithPassportGet(false, uri + "echo", null, null, null).execute().body();
        // The listener is removed before the assertions, so a failing assertion does not leave it
        // registered.
        HostResolver.getInstance().removeListener("localhost", metrics);
        assertEquals("sid=abc", body);
        assertEquals(DnsResult.Source.PRELOAD, metrics.dnsSource);
        assertTrue(cookies.getCookieStore().get(uri).toString().contains("token=fresh"));
    }

    @Test
    public void timingListenerRecordsRedirectsStatusAndFailures() throws Exception {
        RequestMetrics metrics = new RequestMetrics();
        List<String> delegated = new ArrayList<>();
        // The delegate records only callEnd, to check that TimingEventListener forwards the event
        // to it exactly once.
        EventListener delegate = new EventListener() {
            @Override
            public void callEnd(Call call) {
                delegated.add("callEnd");
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .eventListener(new TimingEventListener(delegate, metrics)).build();
        // /r2 takes two redirects, to /r1 and then /ok; the body is read so that the call runs to
        // callEnd.
        try (Response response = client.newCall(get("http://127.0.0.1:" + port + "/r2")).execute()) {
            response.body().string();
        }
        assertEquals(2, metrics.redirectCount);
        assertEquals(2, metrics.redirects.size());
        // Each redirect entry records the Location it was sent to, plus the status and method of
        // that hop (302 and GET).
        assertEquals("/r1", metrics.redirects.get(0).location);
        assertEquals("/ok", metrics.redirects.get(1).location);
        assertEquals(302, metrics.redirects.get(1).statusCode);
        assertEquals("GET", metrics.redirects.get(1).method);
        assertEquals(200, metrics.responseCode);
        assertEquals("text/plain", metrics.contentType);
        assertEquals(RequestStatus.SUCCESS, metrics.status);
        assertEquals(LoadState.IDLE, metrics.loadState);
        assertEquals(HandshakeType.HANDSHAKE_RESUME, metrics.handshakeType);
        assertEquals("127.0.0.1", metrics.remoteIp);
        // The URL uses an IP literal, and the test expects no DNS start to be recorded, leaving
        // dnsStartTime at -1.
        assertTrue(metrics.callEndTime >= metrics.responseHeadersEndTime && metrics.dnsStartTime == -1);
        assertEquals(Collections.singletonList("callEnd"), delegated);

        int closedPort;
        // Binding and then closing a socket yields a local port nothing listens on, so the connect
        // below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        RequestMetrics failed = new RequestMetrics();
        // With retries off, the refused connect is tried once, hence exactly one entry in
        // connectFailures; the listener must also accept a null delegate.
        client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                .eventListener(new TimingEventListener(null, failed)).build();
        try {
            client.newCall(get("http://127.0.0.1:" + closedPort + "/")).execute();
            fail();
        } catch (IOException expected) {
        }
        assertEquals(RequestStatus.FAILED, failed.status);
        assertEquals(-104, failed.errorCode);
        assertEquals(1, failed.connectFailures.size());
        assertEquals(-104, (int) failed.connectFailures.get(0).second);

        RequestMetrics canceled = new RequestMetrics();
        client = new OkHttpClient.Builder().eventListener(new TimingEventListener(null, canceled)).build();
        Call call = client.newCall(get("http://127.0.0.1:" + port + "/"));
        // Canceling before execute makes OkHttp throw IOException at once, and the listener must
        // mark the call CANCELED rather than FAILED.
        call.cancel();
        try {
            call.execute();
            fail();
        } catch (IOException expected) {
        }
        assertEquals(RequestStatus.CANCELED, canceled.status);
    }
}
