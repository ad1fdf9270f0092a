/*
 * Coordinates in-app and subscription payments over a billing client. Each request becomes a
 * PayOrder that is bound to a chain of state handlers; each handler receives this manager as its
 * environment, asks it for the next handler through createTaskState, and reports back through
 * onTaskFinished. setConfig must run once first: until the initialized flag is set, the pay and
 * query entry points return early, and most of them defer their work through whenConnected until
 * the billing connection is up. Purchase-history results feed two paths. Purchases with an order
 * id or a developer payload are re-driven as unfinished orders through the extra upload-token
 * state. Purchases with neither are cached as preregister rewards, keyed by product id. Shared
 * state is pendingTasks for live orders and unfinishedProductIds for products whose purchase was
 * not settled; a new pay for a product in that set checks purchase history first.
 */
package gsdk.library.tt_sdk_pay_impl;

import static gsdk.library.tt_sdk_pay_impl.PipoPayConstants.PIPO_PAY_TAG;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bytedance.android.pipopay.impl.setttings.PipoOnlineSettings;

import gsdk.library.wrapper_push.SettingsManager;
import gsdk.library.wrapper_utility.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PipoPayManager implements PayEnvironment {
    /**
     * Assigned only by the first setConfig call; later calls only add their observer to it. It
     * stays null before then, which is why addObserver, removeObserver and getContext check it.
     */
    private InitParams initParams;
    private BillingFactory billingFactory;
    /**
     * Fans results out to the observers held in initParams and is built from billingFactory. It
     * stays null until setConfig, so most callbacks here test it before reporting.
     */
    ObserverWrapper billingCallbackHolder;
    private BillingClientWrapper billingClient;
    /**
     * Orders currently bound to a state handler, wrapped as a synchronized list. onTaskFinished
     * removes finished orders and shutdown cancels the rest. Its first entry also lends a user id
     * and a merchant id to recovered orders that lack them.
     */
    private List<PayOrder> pendingTasks = Collections.synchronizedList(new ArrayList<>());
    // 商品ids如果上传token或consume失败会记录在此set中，防止继续下单
    private Set<String> unfinishedProductIds = Collections.synchronizedSet(new HashSet<>());
    //key:productId value:purchaseInfo
    private ConcurrentHashMap<String, PurchaseInfo> preregisterPurchases = new ConcurrentHashMap<>();
    /**
     * Starts out holding null, so createTaskState and the direct-pay path pass a null activity if
     * no pay has run yet. getContext falls back to it only when initParams is null.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * The first setConfig flips this flag with getAndSet, so any second call sees true and is
     * rejected; isReady reports the same flag.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private long lastQueryTime = 0;

    /**
     * Default handler for purchase-history results. It is given to the billing client when the
     * client is created and is queried again after each new pay. Failed or empty results are only
     * logged. Otherwise each qualifying purchase goes to consumePurchase, which looks up its price
     * details and re-drives it as an unfinished order.
     */
    private PayListener historyListener = new PayListener() {
        @Override
        public void onQueryFinished(BillingResultWrapper result, List<PurchaseInfo> purchases) {
            if(result == null || purchases == null)
                return;
            if (result.getResponseCode() != 0) {
                PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: query history purchase failed, error: "
                        + result.getDebugMessage());
                return;
            }
            if (purchases.isEmpty()) {
                PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: query history purchase finished, item is empty.");
                return;
            }
            PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query history purchase finished, item count: "
                    + purchases.size());
            // Online settings can turn off recovery of unfinished orders, in which case the
            // history is only logged here.
            if (SettingsHolder.getInstance().getOnlineSettings().isDisabled()) {
                return;
            }
            for (PurchaseInfo purchase : purchases) {
                PayLogger.info(PIPO_PAY_TAG,
                        "PipoPayManger: deal with the unfinished order : purchase :"
                                + purchase + ", isSubscription:" + purchase.isSubscription()
                                + ", isAcknowledged:" + purchase.isAcknowledged()
                                + ", purchase state:" + purchase.getPurchaseState());
                // Only purchases in state 1 are re-driven; purchases in any other state are
                // skipped.
                if (purchase.getPurchaseState() != 1) {
                    continue;
                }
                String token = purchase.getOrderId();
                String payload = purchase.getDeveloperPayload();
                // A purchase with neither an order id nor a payload is taken as a preregister
                // reward by onPreregisterPurchases and is not treated as an unfinished order here.
                if (TextUtils.isEmpty(token) && TextUtils.isEmpty(payload)) {
                    continue;
                }
                consumePurchase(purchase);
            }
        }
    };

    /**
     * onPurchasesUpdated ignores its arguments and reruns the preregister query with rewards
     * applied. onUnfinishedOrder marks the order as a retry and restarts it at the extra
     * upload-token step.
     */
    private BillingCallback billingCallback = new BillingCallback() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            queryPreregisterRewardsInternal(true);
        }

        @Override
        public void onUnfinishedOrder(PayOrder task) {
            task.setRetry(true);
            startPayTask(task);
        }
    };

    /**
     * Listener for the connection opened by setConfig. Success reports 0/0 to observers. Failure
     * reports 401 with detail 4012, carrying the billing response code and debug message in the
     * text.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            super.onConnected();
            if (billingCallbackHolder != null)
                billingCallbackHolder.onInitResult(new PayResult(0, 0, "init success"));
        }

        @Override
        public void onConnectFailed(BillingResultWrapper result) {
            super.onConnectFailed(result);
            if (billingCallbackHolder != null)
                billingCallbackHolder.onInitResult(new PayResult(401, 4012,
                        "google response code is: " + result.getResponseCode() +" message is : "+ result.getDebugMessage()));
        }
    };

    /**
     * Resumes an order at the extra upload-token state. Unlike uploadTokenDirectly, it neither
     * adds the order to pendingTasks nor marks its product as unfinished.
     */
    private void startPayTask(PayOrder task) {
        PayStateHandler state = new ExtraUploadTokenState(
                this, billingFactory, billingCallbackHolder, initParams.serverConfig);
        state.bindRequest(task);
    }

    @Override
    public void setConfig(InitParams param) {
        // getAndSet lets only the first call through. A repeated call keeps the first parameters,
        // appends the new param's observer to them, and reports 401/4011 to the existing
        // observers.
        if (initialized.getAndSet(true)) {
            if(initParams != null){
                initParams.observers.add(param.observers.get());
            }
            if (billingCallbackHolder != null){
                billingCallbackHolder.onInitResult(new PayResult(401, 4011,
                        "init failed because repeated init"));
            }
            return;
        }
        initParams = param;

        SettingsHolder.getInstance().init(initParams);

        // The factory must exist before the observer wrapper, which is built from it, and before
        // any state handler, which is given it.
        billingFactory = BillingFactory.create();

        billingCallbackHolder = new ObserverWrapper(initParams.observers,billingFactory);
        EventReporter.getInstance().setMonitor(initParams.eventMonitor);

        ListenerHolder.set(initParams.listener);
        ExtraInfoHolder.set(initParams.extraInfo);
        // The client is created with historyListener and billingCallback, so its history and
        // purchase-update events drive the recovery and preregister paths.
        billingClient = BillingClientWrapper.create(
                initParams.context,
                historyListener,
                billingCallback);
        billingClient.setOptions(initParams.billingOptions);
        // The connection is started before the stored orders are restored, but
        // restoreUnfinishedOrders does not wait for it; those orders go straight to the server
        // query state.
        whenConnected(connectionListener);

        restoreUnfinishedOrders();
    }

    @Override
    public void logEvent(Context context, JSONObject extra) {
        // Accepts either the settings object itself or a wrapper holding it under
        // sdk_key_pipo_pay. optJSONObject returns null when that value is not an object, which
        // ends the call here.
        if(extra.has("sdk_key_pipo_pay")) {
            extra = extra.optJSONObject("sdk_key_pipo_pay");
        }
        if (null == extra) {
            PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: updateSettings failed because sdk_key_pipo_pay is null");
            return;
        }
        final JSONObject settings = extra;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                SettingsManager.obtain(context, PipoOnlineSettings.class).updateSettings(context,settings);
            }
        };

        // On the main thread, the settings write is handed to ThreadUtils. On any other thread it
        // runs inline, so the caller waits for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtils.execute(run);
        } else {
            run.run();
        }

        // Settings are stored even before setConfig, but the online fetch runs only after
        // setConfig has initialized SettingsHolder.
        if (!initialized.get()) {
            return;
        }

        SettingsHolder.getInstance().getOnlineSettings().fetch();
    }

    //当前支付服务连接下正常运行，否则先重连后执行
    private void whenConnected(ConnectionListener listener) {
        // When already connected, onConnected runs at once on the caller's thread. Otherwise
        // onConnecting fires first, and connect later delivers either onConnected or
        // onConnectFailed.
        if (billingClient.isConnected()) {
            listener.onConnected();
            return;
        }
        listener.onConnecting();
        billingClient.connect(listener);
    }

    /**
     * Rebuilds a query-mode order for each entry that LocalOrderStore holds, keyed by order id,
     * and resumes each one at ExtraQueryOrderState with 1 as its last argument. Missing string
     * fields become empty through optString, and is_subscription defaults to false.
     */
    private void restoreUnfinishedOrders() {
        Map<String, JSONObject> queryOrderParams = LocalOrderStore.getAll(initParams.context.getApplicationContext());
        PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: init PipoPayManager with executeUnFinishedQueryOrderState from sp ,unfinished order count is :"+queryOrderParams.size());
        for (String orderId : queryOrderParams.keySet()) {
            PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: executeUnFinishedQueryOrderState:JSONObject:"+queryOrderParams.get(orderId));
            JSONObject orderConfig = queryOrderParams.get(orderId);
            if(orderConfig == null){
                PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: queryOrderParams.get(orderId) is null:"+orderId);
                continue;
            }
            String productId = orderConfig.optString("sku_id");
            String merchantId = orderConfig.optString("merchant_id");
            String userId = orderConfig.optString("user_id");
            String extraPayload = orderConfig.optString("extra_payload");
            boolean isSubscription = orderConfig.optBoolean("is_subscription", false);
            PayRequest request = new PayRequest(
                    SystemClock.uptimeMillis())
                    .setMerchantId(merchantId)
                    .setSubscription(isSubscription)
                    .setExtraPayload(extraPayload);
            PayOrder task = new PayOrder(request, PayMode.EXTRA_QUERY)
                    .setOrderId(orderId)
                    .setUserId(userId)
                    .setProductId(productId);
            // This tracker gets no observer wrapper and no order info, unlike the tracker made for
            // a new pay.
            PayTracker tracker = new PayTracker(
                    productId, orderId, isSubscription, PayMode.EXTRA_QUERY, null, null);
            task.setTracker(tracker);
            tracker.start();
            EventReporter.getInstance().reportStart(task);
            // The timeout check and begin run before the state is bound, so the order is already
            // started when its handler receives it.
            task.startTimeoutCheck();
            task.setProductId(productId).setOrderId(orderId).setUserId(userId).begin();
            PayStateHandler state = new ExtraQueryOrderState(
                    this, billingFactory, billingCallbackHolder, initParams.serverConfig, 1);
            state.bindRequest(task);
            pendingTasks.add(task);
        }
    }

    //1. 判断outer pay service
    //2. 不可用则直接返回
    @Override
    public void startPay(Activity activity, final PayRequest pipoRequest) {
        // Before setConfig, the call is dropped without any result reaching observers.
        if (!initialized.get() || billingClient == null) {
            return;
        }
        if (billingClient.isConnected()) {
            executeNewPay(activity, pipoRequest);
        }else {
            // A connect failure reports code 210, with the billing response code as the detail, in
            // NOMAL mode.
            whenConnected(new ConnectionListener() {
                @Override
                public void onConnected() {
                    EventReporter.getInstance().reportConnect("newPay", null);
                    super.onConnected();
                    executeNewPay(activity, pipoRequest);
                }

                @Override
                public void onConnectFailed(BillingResultWrapper result) {
                    EventReporter.getInstance().reportConnect("newPay", result);
                    super.onConnectFailed(result);
                    if (billingCallbackHolder != null)
                        billingCallbackHolder.onPayResult(
                                new PayResult(210, result.responseCode, result.debugMessage).setRequest(pipoRequest).setMode(PayMode.NOMAL), null);
                }
            });
        }
    }

    private void executeNewPay(Activity activity, PayRequest pipoRequest) {
        // The latest activity is held weakly; BillingFlowState reads it later and may get null
        // once it has been collected.
        activityRef = new WeakReference<>(activity);
        // The activity reference has already been replaced by the time a null request is reported
        // as 201/2011.
        if (pipoRequest == null) {
            if (billingCallbackHolder != null)
                billingCallbackHolder.onPayResult(new PayResult(201,
                        2011,
                        "PipoPayManger.executeNewPay:pipoRequest is null.").setRequest(pipoRequest).setMode(PayMode.NOMAL), null);
            return;
        }

        // A non-empty user id on the request replaces the value in ExtraInfoHolder for later
        // calls.
        if (!TextUtils.isEmpty(pipoRequest.getUserId())) {
            ExtraInfoHolder.set(pipoRequest.getUserId());
        }

        final PayOrder order = new PayOrder(pipoRequest, PayMode.NOMAL);
        // This tracker carries the observer wrapper and the order info. It is started and reported
        // before the unfinished check, so a rejected order still produces both start and finish
        // events.
        final PayTracker tracker = new PayTracker(
                order.getProductId(), order.getOrderId(), pipoRequest.isSubscription(), PayMode.NOMAL, billingCallbackHolder, order.getOrderInfo());
        order.setTracker(tracker);
        tracker.start();
        EventReporter.getInstance().reportStart(order);

        //检测当前商品是否存在未处理交易，如果存在未处理交易则向GOOGLE发送查询order请求
        if (unfinishedProductIds.contains(order.getProductId())) {
            if(billingClient != null){
                billingClient.queryPurchaseHistory(new PayListener() {
                    @Override
                    public void onQueryFinished(BillingResultWrapper result, final List<PurchaseInfo> items) {
                        // The order is rejected only when the history query succeeds with a
                        // non-empty list that contains its product id. For example, if coins_100
                        // is unfinished and history holds coins_100, the result is 208. If history
                        // is empty or the query fails, the pay proceeds.
                        if (result != null && items != null && result.getResponseCode() == 0 && !items.isEmpty()) {
                            for (PurchaseInfo info : items) {
                                if (TextUtils.equals(info.getProductId(), order.getProductId())) {
                                    rejectUnfinishedProduct(order, tracker);
                                    return;
                                }
                            }
                            executeNewPayInternal(order);
                        } else {
                            executeNewPayInternal(order);
                        }
                    }
                });
            }else{
                executeNewPayInternal(order);
            }
        } else {
            executeNewPayInternal(order);
        }

        // Apart from the pay itself, each new pay also fires a history query with the default
        // listener unless local settings disable it, so leftover purchases get picked up.
        if(billingClient != null && !SettingsHolder.getInstance().getLocalSettings().isDisabled()){
            billingClient.queryPurchaseHistory(historyListener);
        }
    }

    /**
     * Ends the order with code 208 without binding any state, so the order never enters
     * pendingTasks. The tracker and event reporter get the short message; observers get the longer
     * logged one, along with the order info.
     */
    private void rejectUnfinishedProduct(final PayOrder task, final PayTracker tracker) {
        String message = "PipoPayManger: executeNewPay failed because cur productId is unfinished :" + task.getProductId()
                + ", then call back unFinish error";
        PayLogger.warn(PIPO_PAY_TAG, message);

        final OrderInfo orderInfo = task.getOrderInfo();
        final PayResult result = new PayResult()
                .setCode(208).setMode(PayMode.NOMAL)
                .setMessage("executeNewPay failed because cur productId is unfinished");
        tracker.onFinish(result,null);
        EventReporter.getInstance().reportFinish(task, result, null);
        billingCallbackHolder.onPayResult(new PayResult()
                .setCode(208)
                .setMessage(message)
                .setMode(PayMode.NOMAL), orderInfo);
    }

    /**
     * Server-order path: CreateOrderState runs first, and createTaskState then moves the order on
     * to BillingFlowState using the activity held at that moment.
     */
    private void createOrderAndPay(final PayOrder task) {
        PayStateHandler state = new CreateOrderState(this, billingFactory,
                billingCallbackHolder, initParams.serverConfig);
        state.bindRequest(task);
        pendingTasks.add(task);
    }

    /**
     * Direct path: skips server order creation and starts the billing flow at once. It calls begin
     * itself before binding the state.
     */
    private void executeNewPayWithoutOrder(final PayOrder task) {
        PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: executeNewPayWithoutCreateOrder");
        task.begin();
        BillingFlowState state = new BillingFlowState(activityRef.get(),
                this, billingClient, billingFactory, billingCallbackHolder,
                initParams.serverConfig);
        state.bindRequest(task);
        pendingTasks.add(task);
    }

    private void executeNewPayInternal(final PayOrder task) {
        // Direct pay needs both the online switch and the request's own flag to be true; if either
        // is false, the order goes to server order creation.
        if (SettingsManager.obtain(initParams.context, PipoOnlineSettings.class).directPayEnabled() && task.getPayRequest().isDirectPay()) {
            PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: executeNewPayInternal success with productId:  " +
                    task.getProductId() + " and not trade to pipo");
            executeNewPayWithoutOrder(task);
        } else {
            PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: executeNewPayInternal success with productId:  " +
                    task.getProductId() + " and  trade to pipo");
            createOrderAndPay(task);
        }
    }

    @Override
    public void setSkuListWithType(final List<String> skuList, String type) {
        if (!initialized.get() || billingClient == null) {
            return;
        }
        if (billingClient.isConnected()) {
            queryProductDetailsFromGoogle(skuList, type);
        }else {
            whenConnected(new ConnectionListener() {
                @Override
                public void onConnected() {
                    EventReporter.getInstance().reportConnect("queryProductDetails", null);
                    super.onConnected();
                    queryProductDetailsFromGoogle(skuList, type);
                }

                @Override
                public void onConnectFailed(BillingResultWrapper result) {
                    EventReporter.getInstance().reportConnect("queryProductDetails", result);
                    super.onConnectFailed(result);
                    if (billingCallbackHolder != null)
                        billingCallbackHolder
                                .onProductDetails(new PayResult().setCode(302)
                                .setDetailCode(result.responseCode).setMessage(result.debugMessage).setSkuType(type), null);
                }
            });
        }
    }

    //skuList : productId
    //1. 尝试从google获取商品数据
    private void queryProductDetailsFromGoogle(List<String> skuList, String type) {
        PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query product list details from google service.");
        // Asks for products of the given type, which also travels into the PayResult.
        billingClient.querySkuDetails(type,
                skuList,
                (billingResult, productDetailsList) -> onProductDetailsResult(
                        type, billingResult, productDetailsList)
        );
    }

    /**
     * Code 0 reports 0/0. Any other code reports 301, with the billing response code as the
     * detail. The returned list is mapped and sent in both cases.
     */
    private void onProductDetailsResult(String type, BillingResultWrapper billingResult,
                                        List productDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            if (billingCallbackHolder != null) {
                List<ProductDetail> productDetails =
                        ProductMapper.toProductDetails(productDetailsList);
                billingCallbackHolder.onProductDetails(
                        new PayResult(0,
                                0,
                                "query success in queryProductDetails.").setSkuType(type),
                        productDetails);
            }
        } else {
            PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: query product list details from google service has error, result: " + billingResult);
            List<ProductDetail> productDetails =
                    ProductMapper.toProductDetails(productDetailsList);
            billingCallbackHolder.onProductDetails(new PayResult(301,
                    billingResult.getResponseCode(), "query product list details from google service has error, result: " + billingResult.getDebugMessage()).setSkuType(type),
                    productDetails);
        }
    }

    @Override
    public void setSkuList(final List<String> skuList) {
        if (!initialized.get() || billingClient == null) {
            return;
        }
        if (billingClient.isConnected()) {
            querySubscriptionDetailsFromGoogle(skuList);
        } else {
            whenConnected(new ConnectionListener() {
                @Override
                public void onConnected() {
                    EventReporter.getInstance().reportConnect("querySubscriptionDetails", null);
                    super.onConnected();
                    querySubscriptionDetailsFromGoogle(skuList);
                }

                @Override
                public void onConnectFailed(BillingResultWrapper result) {
                    EventReporter.getInstance().reportConnect("querySubscriptionDetails", result);
                    super.onConnectFailed(result);
                    if (billingCallbackHolder != null)
                        billingCallbackHolder.onSubscriptionDetails(
                                new PayResult().setCode(302).setDetailCode(result.responseCode).setMessage(result.debugMessage),
                                null);
                }
            });
        }
    }

    private void querySubscriptionDetailsFromGoogle(List<String> skuList) {
        PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query subscription details.");
        billingClient.querySkuDetails(
                "subs",
                skuList,
                (billingResult, subscriptionDetailsList) -> onSubscriptionDetailsResult(
                        billingResult, subscriptionDetailsList)
        );
    }

    private void onSubscriptionDetailsResult(BillingResultWrapper billingResult,
                                             List subscriptionDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            if (billingCallbackHolder != null) {
                List<SubscriptionDetail> productDetails =
                        ProductMapper.toSubscriptionDetails(subscriptionDetailsList);
                billingCallbackHolder.onSubscriptionDetails(
                        new PayResult(0,
                                0,
                                "query success in querySubscriptionDetails."),
                        productDetails);
            }
        } else {
            PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: queryProductDetails has error, result: " + billingResult);
            List<SubscriptionDetail> productDetails =
                    ProductMapper.toSubscriptionDetails(subscriptionDetailsList);
            billingCallbackHolder.onSubscriptionDetails(new PayResult(301,
                            billingResult.getResponseCode(), "queryProductDetails has error, result: " + billingResult.getDebugMessage()),
                    productDetails);
        }
    }

    @Override
    public void release() {
        // Does no teardown; it reruns the preregister query with applyRewards false. Teardown is
        // shutdown.
        queryPreregisterRewardsInternal(false);
    }

    /**
     * applyRewards travels unchanged to the observers. It is true when called from purchase
     * updates and clear, and false when called from release.
     */
    private void queryPreregisterRewardsInternal(final boolean applyRewards) {
        if (!initialized.get() || billingClient == null) {
            return;
        }
        if (billingClient.isConnected()) {
            queryPurchasesForPreregister(applyRewards);
        } else {
            whenConnected(new ConnectionListener() {
                @Override
                public void onConnected() {
                    EventReporter.getInstance().reportConnect("queryPreregisterRewards", null);
                    super.onConnected();
                    queryPurchasesForPreregister(applyRewards);
                }

                @Override
                public void onConnectFailed(BillingResultWrapper result) {
                    EventReporter.getInstance().reportConnect("queryPreregisterRewards", result);
                    super.onConnectFailed(result);
                    if (billingCallbackHolder != null)
                        billingCallbackHolder.onPreregisterRewards(
                                new PayResult()
                                        .setCode(302)
                                        .setDetailCode(result.responseCode).setMessage(result.debugMessage),
                                applyRewards,
                                null);
                }
            });
        }
    }

    //1. 比对是否存在reward商品的订单
    //2. 不存在消耗商品时直接返回成功
    //3. 存在时从google获取商品信息
    private void queryPurchasesForPreregister(boolean applyReward) {
        billingClient.queryPurchaseHistory(
                (billingResult, purchases) -> onPreregisterPurchases(applyReward, billingResult, purchases)
        );
    }

    /**
     * Purchases with neither an order id nor a payload count as preregister rewards. Each is
     * cached by product id, replacing any older entry, and its id is queued for an inapp details
     * query. For example, history [A with order id, B, C] caches B and C and queries details for
     * [B, C].
     */
    private void onPreregisterPurchases(boolean applyReward, BillingResultWrapper billingResult,
                                        List purchases) {
        List<String> productIds = new ArrayList<>();
        PayResult result;
        if (billingResult.getResponseCode() != 0) {
            result = new PayResult(301, billingResult.getResponseCode(),
                    billingResult.getDebugMessage());
        } else {
            result = new PayResult(0,
                    0, "query purchases in queryPreregisterRewards success.");
            if (purchases != null) {
                PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query history purchase finished, item count: "
                        + purchases.size());
                for (Object purchaseObj : purchases) {
                    PurchaseInfo purchase = (PurchaseInfo) purchaseObj;
                    String token = purchase.getOrderId();
                    String payload = purchase.getDeveloperPayload();
                    if (TextUtils.isEmpty(token) && TextUtils.isEmpty(payload)) {
                        preregisterPurchases.put(purchase.getProductId(), purchase);
                        productIds.add(purchase.getProductId());
                    }
                }
                PayLogger.info(PIPO_PAY_TAG,
                        "PipoPayManger: query preregisterRewards finished, productIds: "
                                + productIds);
                // Only a non-empty reward list goes on to the details query. In every other case,
                // including a failed history query with 301, the result is reported below with an
                // empty list.
                if (productIds.size() > 0) {
                    // result is assigned in two branches, so it is not effectively final; the copy
                    // lets the lambda capture it.
                    final PayResult resultCopy = result;
                    billingClient.querySkuDetails(
                            "inapp",
                            productIds,
                            (resultQuery, productDetailsList)
                                    -> onPreregisterRewards(resultCopy, applyReward, resultQuery, productDetailsList)
                    );
                    return;
                }
            }
        }
        billingCallbackHolder.onPreregisterRewards(result, applyReward, new ArrayList<>());
    }

    //1. 返回请求产品信息
    private void onPreregisterRewards(PayResult result, boolean applyReward,
                                      BillingResultWrapper resultQuery,
                                      List productDetailsList) {
        // The details query's own result is not used here. Observers get the earlier history
        // result together with whatever details list was mapped.
        if (billingCallbackHolder != null) {
            List<ProductDetail> productDetails =
                    ProductMapper.toProductDetails(productDetailsList);
            billingCallbackHolder.onPreregisterRewards(result, applyReward, productDetails);
        }
    }

    @Override
    public void startPayFlow(final PayRequest pipoRequest) {
        if (!initialized.get() || billingClient == null) {
            return;
        }
        if (billingClient.isConnected()) {
            preregisterRewardsPay(pipoRequest);
        } else {
            whenConnected(new ConnectionListener() {
                @Override
                public void onConnected() {
                    EventReporter.getInstance().reportConnect("acquirePreregisterRewards", null);
                    super.onConnected();
                    preregisterRewardsPay(pipoRequest);
                }

                @Override
                public void onConnectFailed(BillingResultWrapper result) {
                    EventReporter.getInstance().reportConnect("acquirePreregisterRewards", result);
                    super.onConnectFailed(result);
                    if (billingCallbackHolder != null)
                        billingCallbackHolder.onPayResult(
                                new PayResult(210, result.responseCode, result.debugMessage).setRequest(pipoRequest).setMode(PayMode.PRE), null);
                }
            });
        }
    }

    //1. 读取缓存的purchase
    //2. 存在缓存走PreregisterRewardState
    //3. 不存在则查询历史purchase
    //4. 存在则走PreregisterRewardState
    //5. 不存在则回调
    private void preregisterRewardsPay(final PayRequest pipoRequest) {
        // A null request is reported as 201/2011 in PRE mode before any order is built.
        if (pipoRequest == null) {
            billingCallbackHolder.onPayResult(new PayResult(201,
                            2011,
                            "pipoRequest is null when preregisterRewardsPay.").setRequest(pipoRequest).setMode(PayMode.PRE),
                    null);
            return;
        }

        if (!TextUtils.isEmpty(pipoRequest.getUserId())) {
            ExtraInfoHolder.set(pipoRequest.getUserId());
        }

        final PayOrder task = new PayOrder(pipoRequest, PayMode.PRE);
        final String productId = task.getProductId();
        PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: preregisterRewards Pay:" + productId);
        PayTracker tracker =  new PayTracker(
                productId, task.getOrderId(), pipoRequest.isSubscription(), PayMode.PRE, null, null);
        task.setTracker(tracker);
        tracker.start();
        EventReporter.getInstance().reportStart(task);
        // A cached reward skips the history query. The cache is filled only by history scans and
        // is cleared one product at a time through removeCachedPurchase.
        if (preregisterPurchases.containsKey(productId)) {
            task.setPurchase(preregisterPurchases.get(productId));
            startPreregisterReward(task);
        } else {
            billingClient.queryPurchaseHistory(
                    (billingResult, purchases) ->
                            onPreregisterHistory(pipoRequest, task, productId, billingResult, purchases)
            );
        }
    }

    /**
     * A failed query reports 203, with the billing response code as the detail. On success, the
     * rewards in this history are merged into the cache and the lookup is retried; if the product
     * is still missing, 203/2031 is reported.
     */
    private void onPreregisterHistory(PayRequest pipoRequest, PayOrder task, String productId,
                                      BillingResultWrapper billingResult, List purchases) {
        if (billingResult.getResponseCode() != 0) {
            PayResult result = new PayResult(203,
                    billingResult.getResponseCode(), "query purchases success in preregisterRewardsPay, result message is: " + billingResult.getDebugMessage()).setRequest(pipoRequest).setMode(PayMode.PRE);
            if (billingCallbackHolder != null) {
                PayLogger.warn(PIPO_PAY_TAG, "PipoPayManger: query history purchase in preregisterRewards failed, error:" +
                        billingResult.getDebugMessage());
                OrderInfo info = task.getOrderInfo();
                billingCallbackHolder.onPayResult(result, info);
            }
        } else {
            if (purchases != null) {
                PayLogger.info(PIPO_PAY_TAG,
                        "PipoPayManger: preregisterRewards: query history purchase finished, item count: " +
                                purchases.size());
                for (Object purchaseObj : purchases) {
                    PurchaseInfo purchase = (PurchaseInfo) purchaseObj;
                    String token = purchase.getOrderId();
                    String payload = purchase.getDeveloperPayload();
                    if (TextUtils.isEmpty(token) && TextUtils.isEmpty(payload)) {
                        preregisterPurchases.put(purchase.getProductId(), purchase);
                    }
                }
            }
            if (preregisterPurchases.containsKey(productId)) {
                task.setPurchase(preregisterPurchases.get(productId));
                startPreregisterReward(task);

            } else {
                PayResult result = new PayResult(
                        203,
                        2031,
                        "doesn't has preregisterReward ["
                                +productId+"]").setRequest(pipoRequest).setMode(PayMode.PRE);
                PayLogger.info(PIPO_PAY_TAG,
                        "PipoPayManger: preregisterRewards history purchase doesn't has productId: " +
                                productId + "when preregisterRewardsPay.");
                if (billingCallbackHolder != null) {
                    OrderInfo info = task.getOrderInfo();
                    billingCallbackHolder.onPayResult(result, info);
                }
            }
        }
    }


    @Override
    public InitParams getConfig() {
        return initParams;
    }

    @Override
    public void addObserver(PayObserver observer) {
        // Before setConfig there is no observer list, so the observer is silently dropped.
        if(initParams != null){
            initParams.observers.add(observer);
        }
    }

    @Override
    public void removeObserver(PayObserver observer) {
        if(initParams != null){
            initParams.observers.remove(observer);
        }
    }

    @Override
    public boolean isReady() {
        return initialized.get();
    }

    @Override
    public void registerListener(PayListener listener) {
        if (isReady() && billingClient != null) {
            billingClient.queryPurchaseHistory(listener);
        }
    }

    @Override
    public void clear() {
        if (initParams != null && initParams.autoQueryRewards) {
            queryPreregisterRewardsInternal(true);
        }
    }

    /**
     * PreregisterRewardState takes no server config. The order joins pendingTasks so that shutdown
     * can cancel it.
     */
    private void startPreregisterReward(PayOrder task) {
        PreregisterRewardState state = new PreregisterRewardState(this,
                billingFactory, billingCallbackHolder);
        state.bindRequest(task);
        pendingTasks.add(task);
    }

    /**
     * Maps the type of the given state to a new handler. CreateOrder gives BillingFlowState,
     * UploadToken gives QueryOrderState, QueryOrder gives ConsumeState, ExtraUploadToken gives
     * ExtraQueryOrderState and ExtraQueryOrder gives ExtraConsumeState. PerformPay and the three
     * preregister types give handlers named after the type itself. Types not listed here yield
     * null.
     */
    public PayStateHandler createTaskState(PayStateHandler state) {
        PayStateType type = state.getStateType();
        switch (type) {
            case CreateOrder:
                // The activity is read at this moment; if the caller's activity has been
                // collected, the billing flow receives null.
                return new BillingFlowState(activityRef.get(), this, billingClient,
                        billingFactory, billingCallbackHolder, initParams.serverConfig);
            case PerformPay:
                return new PerformPayState(this, billingFactory,
                        billingCallbackHolder, initParams.serverConfig);
            case UploadToken:
                return new QueryOrderState(this, billingFactory,
                        billingCallbackHolder, initParams.serverConfig);
            case QueryOrder:
                return new ConsumeState(
                        this, billingClient, billingFactory, billingCallbackHolder,
                        initParams.serverConfig);
            case ExtraUploadToken:
                // ExtraQueryOrderState gets 8 here, while restoreUnfinishedOrders passes 1 for the
                // same state.
                return new ExtraQueryOrderState(this, billingFactory, billingCallbackHolder, initParams.serverConfig,
                        8);
            case ExtraQueryOrder:
                return new ExtraConsumeState(
                        this, billingClient, billingFactory, billingCallbackHolder,
                        initParams.serverConfig);
            case PreregisterCreateOrder:
                return new PreregisterCreateOrderState(this, billingFactory,
                        billingCallbackHolder);
            case PreregisterUploadToken:
                return new PreregisterUploadTokenState(this, billingFactory,
                        billingCallbackHolder);
            case PreregisterQueryOrder:
                return new PreregisterConsumeState(this, billingClient,
                        billingFactory, billingCallbackHolder);
        }
        return null;
    }

    /**
     * Handlers call this when an order ends. A success clears its product from
     * unfinishedProductIds. A failure whose purchase is in state 1, and was neither consumed nor
     * canceled, adds the product. For example, a failed token upload for coins_100 marks it, and a
     * later successful order for coins_100 clears it.
     */
    public void onTaskFinished(PayOrder task) {
        //task is over，may remove from pendingTasks
        if (task.isFinished()) {
            pendingTasks.remove(task);
        }
        if(task.isSuccess()) {
            PayLogger.info(PIPO_PAY_TAG,"PipoPayManger: mUnfinishedProductIds.remove:" + task.getProductId());
            unfinishedProductIds.remove(task.getProductId());
        }else{
            final PurchaseInfo purchase = task.getPurchase();
            if (purchase != null && purchase.getPurchaseState() == 1
                    && !task.isConsumed() && !task.isCanceled()) {
                unfinishedProductIds.add(task.getProductId());
            }
        }
    }

    @Override
    public void consumePurchase(PurchaseInfo purchase){
        if (!isReady()) {
            return ;
        }

        PayLogger.info(PIPO_PAY_TAG,
                "PipoPayManger: execute un upload token order:"+ purchase.getOrderId() +
                        " then will query the sku details from google service");
        final List<String> skuList = new ArrayList<>();
        skuList.add(purchase.getProductId());
        final PurchaseInfo finalPurchase = purchase;
        billingClient.querySkuDetails(purchase.isSubscription()? "subs": "inapp"
                ,skuList,(billingResult, skuDetailsList) -> {
                    PayLogger.info(PIPO_PAY_TAG,
                            "PipoPayManger: query the sku details("+finalPurchase.getOrderId()+")from google service finished ,result is : "+billingResult);
                    if (billingResult.getResponseCode() != 0) {
                        executeUnfinishedOrder(finalPurchase, null, finalPurchase.isSubscription());
                    } else {
                        for (PriceInfo details : (List<PriceInfo>) skuDetailsList) {
                            if (details.getProductId().equals(finalPurchase.getProductId())) {
                                executeUnfinishedOrder(finalPurchase, details, finalPurchase.isSubscription());
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void setAccount(String account) {
        // Null, empty or whitespace-only accounts leave PayConfig.account unchanged.
        if (account == null || TextUtils.isEmpty(account.trim())) {
            return;
        }

        PayConfig.account = account;
    }

    /**
     * Rebuilds an order from a purchase. PayloadParser splits the developer payload into user id,
     * order id and merchant id. When parsing returns null, the order continues with empty ids and
     * the fallback user id.
     */
    private void executeUnfinishedOrder(final PurchaseInfo purchase,
                                        final PriceInfo priceInfo, boolean isSubscription) {

        String userId = "";
        // The fallback user id is taken from the first pending order, if there is one.
        if(pendingTasks.size() != 0){
            userId = pendingTasks.get(0).getUserId();
        }
        String merchantId = "",orderId = "",extraPayload = "";

        Pair<String, Pair<String, String>> pairPayload = PayloadParser.parse(purchase.getDeveloperPayload());
        if(pairPayload != null) {
            PayLogger.info(PIPO_PAY_TAG,
                    "PipoPayManger: build payload for execute unfinished order , payload from google service is:"+pairPayload.toString());
            userId = pairPayload.first;
            orderId = pairPayload.second.first;
            merchantId = pairPayload.second.second;
            // A locally stored order with the parsed id supplies the extra payload; the purchase's
            // own extra payload is used when that is empty.
            JSONObject payloadFromCache = LocalOrderStore.get(getContext(), orderId);
            if(payloadFromCache != null){
                PayLogger.info(PIPO_PAY_TAG,
                        "PipoPayManger: build payload for execute unfinished order , payloadFromChache is:"+payloadFromCache.toString());
                extraPayload = payloadFromCache.optString("extra_payload", "");
            }
            if(TextUtils.isEmpty(extraPayload)){
                extraPayload = purchase.getExtraPayload();
            }

            // A parsed payload without a merchant id or an order id ends here with 201/2012 to
            // observers, and no order is created.
            if(TextUtils.isEmpty(merchantId) || TextUtils.isEmpty(orderId)){
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setUserId(userId);
                if(purchase != null){
                    orderInfo.setProductId(purchase.getProductId());
                }

                PayResult payResult = new PayResult();
                payResult.setCode(201);
                payResult.setDetailCode(2012);
                payResult.setMessage("execute un finished order failed because order info from purchase is null");

                billingCallbackHolder.onPayResult(payResult, orderInfo);
                return;

            }
        }

        PayLogger.info(PIPO_PAY_TAG,
                "PipoPayManger: build payload for execute unfinished order success,then will start ExtraUploadTokenState,orderId is:"+orderId
                        +", merchantId is :"+merchantId+", userId is:"+ userId + " extraPayload is: " + extraPayload);
        // An empty merchant id falls back to the first pending order's merchant id, or to empty
        // when nothing is pending.
        PayRequest request = new PayRequest(SystemClock.uptimeMillis())
                .setMerchantId(TextUtils.isEmpty(merchantId)? getFirstMerchantId() : merchantId)
                .setUserId(userId)
                .setExtraPayload(extraPayload)
                .setSubscription(isSubscription);
        final PayOrder task = new PayOrder(request,
                PayMode.EXTRA_TOKEN);
        task.setProductId(purchase.getProductId());
        task.setOrderId(orderId);
        task.setUserId(userId);
        task.setPurchase(purchase).setPriceInfo(priceInfo);
        task.setPurchaseTime(purchase.getPurchaseTime());
        task.setOriginalJson(purchase.getOriginalJson());
        final PayTracker tracker =  new PayTracker(
                task.getProductId(), task.getOrderId(), request.isSubscription(), PayMode.EXTRA_TOKEN, null, null);
        task.setTracker(tracker);

        // Subscriptions first ask the server for the order state. Success only clears the product
        // from unfinishedProductIds; failure falls through to a token upload. In-app purchases
        // upload at once.
        if (isSubscription) {
            OrderStateQuery query = new OrderStateQuery(task.getProductId(),
                    task.getOrderId(), request.getMerchantId(), 1, task.getUserId(),
                    isSubscription, PayMode.EXTRA_TOKEN, "");
            query.execute(new ResultCallback<OrderQueryResult>() {

                @Override
                public void onSuccess(OrderQueryResult result) {

                    PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query order state for extraUploadToken callback , order state is success ,need not uploadtoken and remove " + purchase.getProductId() + " from mUnfinishedProductIds");
                    EventReporter.getInstance().reportExtraQuerySuccess(task, purchase);
                    //询问服务器状态为成功态，不需要重试上传token逻辑
                    unfinishedProductIds.remove(purchase.getProductId());
                }

                @Override
                public void onFailure(PayResult result) {
                    PayLogger.info(PIPO_PAY_TAG, "PipoPayManger: query order state for extraUploadToken callback , order state is failed ,so extra upload token");
                    EventReporter.getInstance().reportExtraQueryFailed(task, purchase, result);
                    uploadTokenDirectly(task);
                }
            });
        } else {
            uploadTokenDirectly(task);
        }
    }

    /**
     * Marks the product as unfinished before starting, so new pays for it check history until
     * onTaskFinished sees a success. It also starts the tracker built in executeUnfinishedOrder.
     */
    private void uploadTokenDirectly(PayOrder task) {
        unfinishedProductIds.add(task.getProductId());
        if (task.getTracker() != null) {
            task.getTracker().start();
        }

        EventReporter.getInstance().reportStart(task);

        PayStateHandler state = new ExtraUploadTokenState(this, billingFactory,
                billingCallbackHolder, initParams.serverConfig);
        state.bindRequest(task);
        pendingTasks.add(task);

    }

    /**
     * Returns empty when nothing is pending or the first order has no request.
     */
    private String getFirstMerchantId() {
        if(pendingTasks.isEmpty()) return "";
        PayRequest request = pendingTasks.get(0).getPayRequest();
        return (request != null) ? request.getMerchantId() : "";
    }

    /**
     * Prefers the application context from initParams; the held activity is used only when
     * initParams is null.
     */
    public Context getContext(){
        if(initParams != null){
            return initParams.context.getApplicationContext();
        }
        return activityRef.get();
    }

    /**
     * Requires a prior setConfig, since billingCallbackHolder and billingClient are used directly.
     * It cancels and drops every pending order, clears observers and the global holders, and ends
     * the billing connection.
     */
    public void shutdown(){
        activityRef = null;
        for(PayOrder order : pendingTasks){
            order.cancel();
        }
        pendingTasks.clear();
        billingCallbackHolder.clear();
        ListenerHolder.set(null);
        ExtraInfoHolder.set(new TokenStoreCleaner());
        billingClient.endConnection();
    }

    /**
     * Dropping a cached reward makes the next preregister pay for that product query history
     * again.
     */
    public void removeCachedPurchase(String productId) {
        if (preregisterPurchases != null) {
            preregisterPurchases.remove(productId);
        }
    }
}
