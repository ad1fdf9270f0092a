/*
 * Robolectric tests that drive PipoPayManager end to end against a local PayServer stub and the
 * stubbed BillingClient. The BillingClient has three static lists: catalogue holds the store
 * products, owned holds purchases still on the account, and payments holds what the next billing
 * flow delivers. Each test starts through start(), which adds a Recorder observer and waits for an
 * init result of 0. Results arrive asynchronously, so await pumps the main looper while it polls.
 * The server keeps each order by id as a map with fields such as status, token and account, and
 * the tests read those fields to tell which server calls took place.
 */
package gsdk.library.tt_sdk_pay_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bytedance.android.pipopay.PipoPay;
import com.bytedance.android.pipopay.impl.setttings.PipoOnlineSettings;
import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;

import gsdk.library.wrapper_push.SettingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PipoPayManagerTest {
    private PayServer server;
    private Application app;
    private Activity activity;
    /**
     * Event names reported by the eventMonitor; a copy-on-write list lets SDK callbacks append
     * while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Keeps each observer callback in arrival order so await conditions and assertions can count
     * and inspect them.
     */
    static class Recorder implements PayObserver {
        final List<PayResult> inits = new CopyOnWriteArrayList<>();
        final List<PayResult> pays = new CopyOnWriteArrayList<>();
        final List<OrderInfo> orders = new CopyOnWriteArrayList<>();
        final List<ProductDetail> products = new CopyOnWriteArrayList<>();
        final List<SubscriptionDetail> subscriptions = new CopyOnWriteArrayList<>();
        final List<ProductDetail> rewards = new CopyOnWriteArrayList<>();

        @Override
        public void onInitResult(PayResult result) {
            inits.add(result);
        }

        @Override
        public void onPayResult(PayResult result, OrderInfo orderInfo) {
            pays.add(result);
            orders.add(orderInfo);
        }

        @Override
        public void onProductDetails(PayResult result, List<ProductDetail> details) {
            products.addAll(details);
        }

        @Override
        public void onSubscriptionDetails(PayResult result, List<SubscriptionDetail> details) {
            subscriptions.addAll(details);
        }

        @Override
        public void onPreregisterRewards(PayResult result, boolean applyRewards, List<ProductDetail> list) {
            // Only calls with applyRewards false are recorded; calls that apply the rewards are
            // ignored.
            if (!applyRewards) {
                rewards.addAll(list);
            }
        }

        /**
         * Throws if no pay result has arrived yet, so callers await one first.
         */
        PayResult last() {
            return pays.get(pays.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PayServer().start();
        app = RuntimeEnvironment.getApplication();
        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.payServerUrl = server.url();
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(app, config);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These lists are static, so they are emptied before each test and then given two inapp
        // products and one subscription.
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        BillingClient.payments.clear();
        BillingClient.catalogue.add(sku("gem_1", "inapp"));
        BillingClient.catalogue.add(sku("gem_2", "inapp"));
        BillingClient.catalogue.add(sku("vip_1", "subs"));
        // Reset because userMismatchAndUnfinishedProduct sets it to true.
        PipoPay.getPipoPayService().b().m = false;
        // Replaces stored settings with an empty object so values saved by an earlier test, such
        // as direct_pay, don't carry over.
        SettingsManager.obtain(app, PipoOnlineSettings.class).updateSettings(app, new JSONObject());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SkuDetails sku(String id, String type) throws Exception {
        // Every SKU costs 990000 micros ($0.99) with period P1M; the detail assertions read these
        // values back.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}");
    }

    /** A purchase made by test code: a preregister reward when payload is null. */
    private static Purchase purchase(String productId, String token, String payload) throws Exception {
        // An empty payload still adds orderId, so only null produces a reward. A JSON payload
        // holding user_id, order_id and merchant_id links the purchase to a server order for the
        // recovery tests.
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseToken", token).put("purchaseState", 0);
        if (payload != null) {
            json.put("orderId", "GPA.1").put("obfuscatedProfileId", payload);
        }
        return new Purchase(json.toString(), "sig");
    }

    /** A purchase left on the account. */
    private static void owned(String productId, String token, String payload) throws Exception {
        BillingClient.owned.add(purchase(productId, token, payload));
    }

    private static PayRequest request(String productId) {
        return new PayRequest(SystemClock.uptimeMillis()).setProductId(productId).setUserId("u1").setMerchantId("m1");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper first,
        // because callbacks posted to it only run when it is idled.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private PipoPayManager start(Recorder recorder) throws Exception {
        InitParams params = new InitParams(app);
        params.observers.add(recorder);
        params.eventMonitor = (event, category, metric, extra) -> events.add(event);
        PipoPayManager pay = new PipoPayManager();
        pay.setConfig(params);
        // setConfig returns before init finishes, so the first init result is awaited before its
        // code is checked.
        await(() -> !recorder.inits.isEmpty());
        assertEquals(0, recorder.inits.get(0).getCode());
        return pay;
    }

    @Test
    public void initDetailsAndUnpaidPay() throws Exception {
        new PipoPayManager().clear();
        Recorder r = new Recorder();
        PipoPayManager pay = start(r);
        InitParams again = new InitParams(app);
        again.observers.add(new Recorder());
        // A second setConfig on an initialized manager gives the first recorder a second init
        // result with detail 4011.
        pay.setConfig(again);
        assertEquals(4011, r.inits.get(1).getDetailCode());

        // Typed queries return only catalogue entries of that type, as ProductDetail. The inapp
        // call gives gem_1 and gem_2, and setSkuList gives vip_1 as the single subscription. The
        // later subs call adds vip_1 as the third product.
        pay.setSkuListWithType(Arrays.asList("gem_1", "gem_2", "vip_1"), "inapp");
        pay.setSkuList(Collections.singletonList("vip_1"));
        await(() -> r.products.size() == 2 && r.subscriptions.size() == 1);
        assertEquals("gem_2", r.products.get(1).getProductId());
        pay.setSkuListWithType(Arrays.asList("gem_1", "vip_1"), "subs");
        await(() -> r.products.size() == 3);
        assertEquals("vip_1", r.products.get(2).getProductId());
        assertEquals(990000, r.products.get(0).getPriceAmountMicros());
        assertEquals("P1M", r.subscriptions.get(0).getSubscriptionPeriod());

        // A null request fails at once with 2011, with no await needed.
        pay.startPay(activity, null);
        assertEquals(2011, r.last().getDetailCode());
        // No payment is queued, so billing reports USER_CANCELED (code 206). The server order
        // still reads "Created", which shows the order was created before the billing flow.
        pay.startPay(activity, request("gem_1"));
        await(() -> r.pays.size() == 2);
        assertEquals(206, r.last().getCode());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, r.last().getDetailCode());
        assertEquals("Created", server.orders.get(r.orders.get(1).getOrderId()).get("status"));

        // shutdown drops the observers and the connection; a later query reconnects for new ones
        pay.shutdown();
        Recorder after = new Recorder();
        pay.addObserver(after);
        pay.setSkuListWithType(Collections.singletonList("gem_1"), "inapp");
        await(() -> after.products.size() == 1);
        // The recorder from before shutdown gets nothing more and stays at three products.
        assertEquals(3, r.products.size());
    }

    @Test
    public void paidPayUploadsQueriesAndConsumes() throws Exception {
        Recorder r = new Recorder();
        PipoPayManager pay = start(r);
        pay.setAccount("acc-1");
        // An empty payload marks a normal purchase, not a preregister reward.
        BillingClient.payments.add(purchase("gem_1", "paid-token", ""));
        pay.startPay(activity, request("gem_1"));
        await(() -> !r.pays.isEmpty());
        assertEquals(r.last().toString(), 0, r.last().getCode());
        assertEquals(PayMode.NOMAL, r.last().getPayMode());
        Map<String, String> order = server.orders.get(r.orders.get(0).getOrderId());
        assertEquals("Success", order.get("status"));
        assertEquals("acc-1", order.get("account"));
        assertEquals("paid-token", order.get("token"));
        // A finished purchase is consumed from the account, and no order is left in the local
        // store.
        assertTrue(BillingClient.owned.isEmpty());
        assertTrue(LocalOrderStore.getAll(app).isEmpty());
        assertTrue(events.containsAll(Arrays.asList("pipo_create_order", "pipo_upload_token", "pipo_query_order", "pipo_consume")));
    }

    @Test
    public void directPayAfterLogEventSkipsTheServerOrder() throws Exception {
        Recorder r = new Recorder();
        PipoPayManager pay = start(r);
        server.settings.put("direct_pay", true);
        // off the main thread the game's settings are stored at once, then the server's are fetched over them
        JSONObject game = new JSONObject("{\"sdk_key_pipo_pay\":{\"disable_restore\":true}}");
        Thread caller = new Thread(() -> pay.logEvent(app, game));
        caller.start();
        caller.join();
        PipoOnlineSettings settings = SettingsManager.obtain(app, PipoOnlineSettings.class);
        // The game's disable_restore is applied by the time the caller thread is joined.
        // direct_pay comes from the server fetch, so it has to be awaited.
        assertTrue(settings.isDisabled());
        await(settings::directPayEnabled);
        BillingClient.payments.add(purchase("gem_2", "direct-token", ""));
        pay.startPay(activity, request("gem_2").setDirectPay(true));
        await(() -> !r.pays.isEmpty());
        assertEquals(0, r.last().getCode());
        // only the token upload reached the server: order creation sends "subscription"
        assertFalse(server.orders.get(r.orders.get(0).getOrderId()).containsKey("subscription"));

        JsonConverter converter = new JsonConverter();
        // Serialize and deserialize are expected to round-trip a JSONObject, and input that isn't
        // JSON gives null.
        assertTrue(((JSONObject) converter.deserialize(converter.serialize(new JSONObject("{\"a\":true}")))).getBoolean("a"));
        assertNull(converter.deserialize("not json"));
    }

    @Test
    public void preregisterRewardIsPaid() throws Exception {
        // Owned before start with a null payload, so the start finds a preregister reward.
        owned("gem_2", "reward-token", null);
        Recorder r = new Recorder();
        PipoPayManager pay = start(r);
        List<PurchaseInfo> seen = new CopyOnWriteArrayList<>();
        pay.registerListener((result, purchases) -> seen.addAll(purchases));
        // After release, both the observer's rewards list and the registered listener are expected
        // to see the one reward.
        pay.release();
        await(() -> r.rewards.size() == 1 && seen.size() == 1);
        assertEquals("gem_2", r.rewards.get(0).getProductId());

        // Paying for the rewarded product without an activity settles it in PRE mode. Its token is
        // uploaded to the new order and the purchase is consumed.
        pay.startPayFlow(request("gem_2"));
        await(() -> !r.pays.isEmpty());
        assertEquals(r.last().toString(), 0, r.last().getCode());
        assertEquals(PayMode.PRE, r.last().getPayMode());
        assertEquals("reward-token", server.orders.get(r.orders.get(0).getOrderId()).get("token"));
        assertTrue(BillingClient.owned.isEmpty());

        // gem_1 has no reward left, so the flow fails with 2031.
        pay.startPayFlow(request("gem_1"));
        await(() -> r.pays.size() == 2);
        assertEquals(2031, r.last().getDetailCode());
    }

    @Test
    public void purchaseLeftUnfinishedIsRecoveredOnNextStart() throws Exception {
        Recorder first = new Recorder();
        // The first run creates a server order that stays unpaid, since no payment is queued; the
        // owned purchase below names that order.
        start(first).startPay(activity, request("gem_1"));
        await(() -> !first.pays.isEmpty());
        String orderId = first.orders.get(0).getOrderId();
        owned("gem_1", "left-token", new JSONObject().put("user_id", "u1").put("order_id", orderId)
                .put("merchant_id", "m1").toString());

        Recorder next = new Recorder();
        // Recovery is triggered by start alone, with no pay call. It uploads the left token to the
        // existing order in EXTRA_TOKEN mode.
        start(next);
        await(() -> !next.pays.isEmpty());
        assertEquals(next.last().toString(), 0, next.last().getCode());
        assertEquals(PayMode.EXTRA_TOKEN, next.last().getPayMode());
        assertEquals("left-token", server.orders.get(orderId).get("token"));
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void queryOrderLeftOnDeviceResumes() throws Exception {
        Map<String, String> order = new ConcurrentHashMap<>();
        order.put("status", "Success");
        server.orders.put("o-left", order);
        server.orders.put("o-sub", new ConcurrentHashMap<>(order));
        // A query order left in the local store for an order the server already marks Success.
        LocalOrderStore.saveQueryOrder(app, "gem_1", "o-left", "", "u1", "m1", "");
        // a subscription left on the account whose order the server counts as paid: asked, not uploaded again
        owned("vip_1", "sub-token", new JSONObject().put("user_id", "u1").put("order_id", "o-sub")
                .put("merchant_id", "m1").toString());
        Recorder r = new Recorder();
        start(r);
        // Two recoveries run here, so the test waits for both a pay result and the extra query
        // event.
        await(() -> !r.pays.isEmpty() && events.contains("pipo_extra_query_order"));
        assertFalse(server.orders.get("o-sub").containsKey("token"));
        assertEquals(0, r.last().getCode());
        assertEquals(PayMode.EXTRA_QUERY, r.last().getPayMode());
        assertTrue(LocalOrderStore.getAll(app).isEmpty());
    }

    @Test
    public void userMismatchAndUnfinishedProduct() throws Exception {
        // With b().m set and b().k answering "u1", a request for user "u2" is expected to fail
        // with 202 and detail 2001.
        PipoPay.getPipoPayService().b().m = true;
        PipoPay.getPipoPayService().b().k = () -> "u1";
        Recorder r = new Recorder();
        start(r).startPay(activity, request("gem_1").setUserId("u2"));
        await(() -> !r.pays.isEmpty());
        assertEquals(202, r.last().getCode());
        assertEquals(2001, r.last().getDetailCode());

        // another user's purchase: its recovery fails the user check and holds the product back
        owned("gem_2", "other-token", new JSONObject().put("user_id", "u2").put("order_id", "o-2")
                .put("merchant_id", "m1").toString());
        Recorder next = new Recorder();
        PipoPayManager pay = start(next);
        await(() -> !next.pays.isEmpty());
        // Recovering the other user's purchase reports 205 with detail 2001.
        assertEquals(205, next.last().getCode());
        assertEquals(2001, next.last().getDetailCode());
        pay.startPay(activity, request("gem_2"));
        // anyMatch is used because recovery results also arrive in the same list.
        await(() -> next.pays.stream().anyMatch(p -> p.getCode() == 208));
        // Not in a finally block; setUp clears it again if an assertion above fails.
        PipoPay.getPipoPayService().b().m = false;
    }
}
