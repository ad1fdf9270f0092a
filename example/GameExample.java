/*
 * Runs one JUnit test under Robolectric that starts local account, pay and resource servers,
 * starts the SDK with a config pointing at them, then drives eight areas in turn: login, pay, a
 * single-file download, a resource package, a timed network call, cache storage, a web page and
 * event logging, printing each outcome. GameSdk.start has to run first, because the storage and
 * monitoring sections fetch services from ModuleManager that it registers. Each asynchronous step
 * is awaited with waitFor, which runs pending main-looper tasks while it polls. Callbacks report
 * through shared holders (Reply, CopyOnWriteArrayList, one-element arrays) that the polling
 * lambdas read.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.android.billingclient.api.*;
import com.bytedance.ttgame.core.*;
import com.bytedance.ttgame.downloader.*;
import com.bytedance.ttgame.downloader.data.*;
import com.bytedance.ttgame.downloader.listener.IDownloadListener;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.module.webview.ByteWebFragment;
import com.bytedance.ttgame.sdk.module.account.TTAccountService;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;
import com.bytedance.ttgame.tgrpdownloader.*;
import gsdk.impl.main.DEFAULT.CacheSharedPreferences;
import gsdk.impl.webview.DEFAULT.ByteWebActivity;
import gsdk.library.tt_sdk_pay_impl.*;
import gsdk.library.wrapper_applog.AppLogHelper;
import gsdk.library.wrapper_net.RequestMetrics;
import gsdk.library.wrapper_net.TimingEventListener;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.*;

/** A game starting the SDK and using one job of each area, against local server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountServer accounts = new AccountServer().start();
        PayServer pay = new PayServer().start();
        ResourceHost resources = new ResourceHost().start();
        byte[] file = "level 2 data".getBytes();
        // The same bytes are served under three names: level2.bin is checked against their md5 in
        // the download section, news is fetched in the network section, and notice is loaded in
        // the web page section.
        resources.putFile("level2.bin", file).putFile("news", file).putFile("notice", file);
        // Later URLs are built by appending a file name directly to this base, e.g. webUrl +
        // "level2.bin".
        String webUrl = resources.url();

        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.channel = "gp";
        config.channelOp = "bsdkintl";
        // Both base URLs point the SDK at the local servers; GameSdk.start copies accountServerUrl
        // into ChannelConstants.BSDK_SERVER_URL.
        config.accountServerUrl = accounts.url();
        config.payServerUrl = pay.url();
        // Being non-null, this is handed to Ipv6Detector.setProbeAddress during start.
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(context, config);
        // Login and pay start from this activity, and its shadow records every intent it starts.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // 1. Account: a visitor login without UI; the system would open the screen it starts
        TTAccountService account = new TTAccountService();
        account.init(null);
        Reply<TTUserInfoResult> login = new Reply<>();
        account.loginWithoutUI(game, 1, login);
        // Robolectric records started activities without launching them, so the test builds and
        // sets up LoginActivity from the recorded intent itself before it waits for the answer.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // ok stays null until onSuccess or onFailed runs, so this waits for either outcome.
        waitFor(() -> login.ok != null);
        // The user id read here becomes the pay request's user id below.
        long userId = login.value.data.getUserId();
        System.out.println("account: ok=" + login.ok + " userId=" + userId + " userType=" + login.value.data.getUserType());

        // 2. Pay: product details, then a purchase the billing stand-in ends unpaid
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"gem_1\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        // A copy-on-write list lets observer callbacks append while the waiting lambda reads its
        // size.
        List<String> heard = new CopyOnWriteArrayList<>();
        InitParams params = new InitParams(context);
        params.observers.add(new PayObserver() {
            public void onInitResult(PayResult r) { heard.add("init code=" + r.getCode()); }
            public void onProductDetails(PayResult r, List<ProductDetail> list) {
                list.forEach(p -> heard.add("product " + p.getProductId() + " " + p.getPrice()));
            }
            public void onPayResult(PayResult r, OrderInfo o) {
                heard.add(r + ", order on server: " + pay.orders.get(o.getOrderId()).get("status"));
            }
        });
        PipoPayManager payManager = new PipoPayManager();
        payManager.setConfig(params);
        payManager.setSkuListWithType(Collections.singletonList("gem_1"), "inapp");
        // Two entries are expected here: the init result and one product line for gem_1, e.g.
        // "product gem_1 $0.99".
        waitFor(() -> heard.size() == 2);
        payManager.startPay(game, new PayRequest(System.currentTimeMillis()).setProductId("gem_1")
                .setUserId(String.valueOf(userId)).setMerchantId("m1"));
        // The third entry is the pay result, with the order's status looked up in the pay server's
        // orders map by the order id.
        waitFor(() -> heard.size() == 3);
        heard.forEach(h -> System.out.println("pay: " + h));

        // 3. Downloader: one file, checked against its md5
        Downloader.init(new DownloaderDepend() {
            public Context getContext() { return context; }
            public boolean needInitTTNet() { return true; }
            public String getAppId() { return config.appId; }
            public String getAppChannel() { return config.channel; }
            public String getDeviceId() { return "game-device"; }
            public int getServerRegion() { return config.serverRegion; }
            public String getDownloadSetting() { return "{}"; }
            public void reportEvent(String name, JSONObject data) {}
        });
        // A one-element array lets the anonymous listener publish the result, since it can capture
        // only effectively final locals.
        DownloadInfo[] end = new DownloadInfo[1];
        IDownloadListener listener = new IDownloadListener() {
            public void OnPrepare(DownloadInfo i) {}
            public void OnStart(DownloadInfo i) {}
            public void OnProgress(DownloadInfo i) {}
            public void OnPause(DownloadInfo i) {}
            // Success, fail and cancel all fill end[0], so the wait ends on any of them; getStatus
            // tells which one it was.
            public void OnSuccess(DownloadInfo i) { end[0] = i; }
            public void OnFail(DownloadInfo i) { end[0] = i; }
            public void OnCancel(DownloadInfo i) { end[0] = i; }
        };
        // The expected md5 comes from the same bytes the host serves, so the check passes only
        // when the file arrives intact.
        Downloader.getInstance().download(new DownloadConfig().setUrl(webUrl + "level2.bin").setMd5(ResourceHost.md5(file))
                .setSavePath(context.getFilesDir().getPath()).setFileName("level2.bin").setDownloadListener(listener));
        waitFor(() -> end[0] != null);
        System.out.println("download: status=" + end[0].getStatus() + " error=" + end[0].getErrorCode()
                + " md5=" + end[0].getMd5() + " saved=" + end[0].getSavePath() + "/" + end[0].getFileName());

        // 4. TGRP: a resource package from the resource host
        resources.put("ui/title.png", "title".getBytes(), "hd", "ui").put("maps/1.map", "map".getBytes(), "sd", "maps");
        TGRPDownloader pack = TGRPDownloaderFactory.obtain(context, "main", context.getFilesDir().getPath(), "res");
        List<String> added = new CopyOnWriteArrayList<>();
        pack.registerInitListener(new TGRPInitListener() {
            public void onInitSuccess(List<ResInfo> add, List<ResInfo> delete, List<ResInfo> modify) {
                add.forEach(r -> added.add(r.getResPath()));
            }
            public void onInitFail(int code, String msg) { added.add("init failed " + code); }
        }).init(resources.url());
        // Success adds every new resource path and failure adds a message, so either outcome makes
        // the list non-empty.
        waitFor(() -> !added.isEmpty());
        System.out.println("tgrp: added " + added);
        // A one-element array, for the same capture reason as end above.
        boolean[] ended = {false};
        pack.downloadAllRes(new TGRPBatchDownloadListener() {
            public void onBatchStart(List<ResInfo> list) {}
            public void onBatchProgress(long now, long max) {}
            public void onBatchEnd(List<ResInfo> done, List<ResInfo> failed, int code, String msg) { ended[0] = true; }
        });
        waitFor(() -> ended[0]);
        System.out.println("tgrp: isAllFilesDownloaded=" + pack.isAllFilesDownloaded());

        // 5. Net: an OkHttp call timed by the SDK's event listener
        RequestMetrics metrics = new RequestMetrics();
        OkHttpClient client = new OkHttpClient.Builder().eventListener(new TimingEventListener(null, metrics)).build();
        // The call runs synchronously; closing the response ends it, so the listener has recorded
        // the call's end before metrics is read.
        client.newCall(new Request.Builder().url(webUrl + "news").build()).execute().close();
        // took is callEndTime minus callStartTime, in milliseconds.
        System.out.println("net: " + metrics.status + " code=" + metrics.responseCode + " ip=" + metrics.remoteIp
                + " took=" + (metrics.callEndTime - metrics.callStartTime) + "ms");

        // 6. Storage: the SDK's cache, and preferences kept in it
        ICacheService cache = ModuleManager.INSTANCE.getService(ICacheService.class);
        cache.putString("game_repo", "hero", "ann");
        // These preferences store their values through the cache service fetched above, under the
        // name game_prefs.
        CacheSharedPreferences prefs = new CacheSharedPreferences("game_prefs", cache);
        prefs.edit().putInt("level", 3).commit();
        System.out.println("storage: hero=" + cache.getString("game_repo", "hero", null) + " level=" + prefs.getInt("level", 0));

        // 7. WebView: a page in ByteWebActivity
        ByteWebActivity page = Robolectric.buildActivity(ByteWebActivity.class,
                new Intent(context, ByteWebActivity.class).putExtra("url", webUrl + "notice")).setup().get();
        // The first fragment of the activity is taken to be its ByteWebFragment; the cast fails
        // otherwise.
        ByteWebFragment fragment = (ByteWebFragment) page.getSupportFragmentManager().getFragments().get(0);
        // The shadow WebView records the last URL loaded, which shows whether the "url" extra
        // reached the page.
        System.out.println("webview: loaded " + shadowOf(fragment.getWebView()).getLastLoadedUrl());

        // 8. Monitoring: events through the main service to AppLog
        IMainInternalService main = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        main.sendLog("game_level_up", new JSONObject().put("level", 3));
        main.monitorEvent("game_load", new JSONObject().put("status", 0), new JSONObject().put("cost", 120), null);
        System.out.println("monitor: " + AppLogHelper.lastEvent("game_level_up") + " " + AppLogHelper.lastEvent("game_load"));

        // Servers stop in reverse order of their start.
        resources.stop();
        pay.stop();
        accounts.stop();
    }

    /** Holds the answer of an SDK callback. */
    static class Reply<T> implements ICallback<T> {
        /**
         * ok is a Boolean so that null can mean no answer yet; both fields are volatile because
         * callbacks may run on a thread other than the waiting one.
         */
        volatile Boolean ok;
        volatile T value;
        /**
         * value is written before ok, so a reader that sees ok set through the volatile field also
         * sees value.
         */
        public void onSuccess(T result) { value = result; ok = true; }
        public void onFailed(T result) { value = result; ok = false; }
    }

    /** Lets main-looper callbacks run until done holds; fails after about ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 1000 rounds, each running queued main-looper tasks and sleeping 10
        // ms, so it gives up after at least ten seconds; the condition is checked before every
        // round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // This final check covers a condition that became true during the last round.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
