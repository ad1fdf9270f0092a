/*
 * Wraps one billing library client for the pay module: it connects, queries product details and
 * owned purchases, launches the purchase flow and consumes purchases. Library results are turned
 * into BillingResultWrapper, PriceInfo and PurchaseInfo. Every purchase seen by a query or an
 * update is kept by token in knownPurchases until consumed, so the consume callback can hand back
 * its PurchaseInfo. Only one flow is tracked at a time: launchBillingFlow stores the order and its
 * listener, and the next onPurchasesUpdated takes and clears them. Each successful connection runs
 * a purchase query for the history listener.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pay module's side of the store: one connection, detail and purchase queries, the purchase
 * flow and consuming. Each new connection hands the owned purchases to the history listener, so
 * unfinished ones are recovered at start.
 */
public class BillingClientWrapper implements PurchasesUpdatedListener {

    /**
     * details is a raw List; callers such as BillingFlowState cast it to List<PriceInfo>.
     */
    public interface DetailsListener {
        /** details holds PriceInfo items. */
        void onDetails(BillingResultWrapper result, List details);
    }

    public interface FlowListener {
        /** purchase is null unless the flow ended paid. */
        void onFlowFinished(BillingResultWrapper result, PurchaseInfo purchase);
    }

    private final Context context;
    private final PayListener historyListener;
    private final BillingCallback billingCallback;
    /**
     * Listeners waiting on the connection under way; a non-empty list means a connect has started.
     * It is guarded by the wrapper's lock.
     */
    private final List<ConnectionListener> connecting = new ArrayList<>();
    /**
     * remember fills this map and consume empties it; consuming a token that was never seen gives
     * null.
     */
    private final Map<String, PurchaseInfo> knownPurchases = new ConcurrentHashMap<>();
    private PayOptions options;
    private BillingClient client;
    /**
     * flowOrder and flowListener are set only by launchBillingFlow, so a second launch before an
     * update replaces the first flow's pair.
     */
    private PayOrder flowOrder;
    private FlowListener flowListener;

    private BillingClientWrapper(Context context, PayListener historyListener, BillingCallback billingCallback) {
        // The application context is kept so the wrapper holds no activity.
        this.context = context.getApplicationContext();
        this.historyListener = historyListener;
        this.billingCallback = billingCallback;
    }

    public static BillingClientWrapper create(Context context, PayListener historyListener, BillingCallback billingCallback) {
        return new BillingClientWrapper(context, historyListener, billingCallback);
    }

    public void setOptions(PayOptions options) {
        this.options = options;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This is false before the first connect and whenever the client reports that it is not ready.
     */
    public boolean isConnected() {
        return client != null && client.isReady();
    }

    /** Listeners arriving while a connection is under way wait for that one. */
    public synchronized void connect(ConnectionListener listener) {
        connecting.add(listener);
        // For example, two connects before setup finishes leave two entries; the second call
        // returns here, and both listeners hear the one outcome.
        if (connecting.size() > 1) {
            return;
        }
        // Each connection builds a new client and replaces the old reference; setListener(this)
        // routes every purchase update to onPurchasesUpdated.
        BillingClient.Builder builder = BillingClient.newBuilder(context).setListener(this);
        // Pending purchases are enabled by default when no options have been set.
        if (options == null || options.enablePendingPurchases) {
            builder.enablePendingPurchases();
        }
        client = builder.build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                List<ConnectionListener> listeners;
                synchronized (BillingClientWrapper.this) {
                    // The listeners are copied and cleared under the lock, so a connect called
                    // from inside a listener starts a fresh connection instead of joining the
                    // finished one.
                    listeners = new ArrayList<>(connecting);
                    connecting.clear();
                }
                BillingResultWrapper wrapped = new BillingResultWrapper(result);
                for (ConnectionListener l : listeners) {
                    // Response code 0 is the library's OK; any other code goes to onConnectFailed
                    // with the wrapped result.
                    if (wrapped.getResponseCode() == 0) {
                        l.onConnected();
                    } else {
                        l.onConnectFailed(wrapped);
                    }
                }
                if (wrapped.getResponseCode() == 0) {
                    // The history query runs after all listeners have been told, and it runs on
                    // every successful connection.
                    queryPurchaseHistory(historyListener);
                }
            }
        });
    }

    public void endConnection() {
        if (client != null) {
            client.endConnection();
        }
    }

    /**
     * This needs connect to have run first, because it uses the client built there.
     */
    public void querySkuDetails(String type, List<String> skus, DetailsListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        client.querySkuDetailsAsync(params, (result, skuDetails) -> {
            List<PriceInfo> infos = new ArrayList<>();
            // A null details list still reaches the listener as an empty list.
            if (skuDetails != null) {
                for (SkuDetails details : skuDetails) {
                    infos.add(new PriceInfo(details));
                }
            }
            listener.onDetails(new BillingResultWrapper(result), infos);
        });
    }

    /** The owned in-app purchases, then the owned subscriptions, in one list. */
    public void queryPurchaseHistory(PayListener listener) {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) -> {
            // A failed in-app query ends with an empty list, and the subscriptions are then not
            // queried.
            if (inappResult.getResponseCode() != 0) {
                listener.onQueryFinished(new BillingResultWrapper(inappResult), new ArrayList<>());
                return;
            }
            // The subscription query's result code is the one reported, and the in-app purchases
            // come first in the list.
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                List<PurchaseInfo> all = new ArrayList<>();
                for (Purchase p : inapp) {
                    all.add(remember(new PurchaseInfo(p, false)));
                }
                for (Purchase p : subs) {
                    all.add(remember(new PurchaseInfo(p, true)));
                }
                listener.onQueryFinished(new BillingResultWrapper(subsResult), all);
            });
        });
    }

    public BillingResultWrapper launchBillingFlow(Activity activity, PayOrder order, BillingFlowParams params,
                                                  FlowListener listener) {
        // The order and listener are stored before the launch so that the update this flow
        // triggers finds them.
        flowOrder = order;
        flowListener = listener;
        // Only the launch result returns here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        return new BillingResultWrapper(client.launchBillingFlow(activity, params));
    }

    public void consume(String merchantId, String purchaseToken, ConsumeCallback callback) {
        PayLogger.info(PipoPayConstants.PIPO_PAY_TAG, "BillingClientWrapper: consume for merchant " + merchantId);
        // The token the library returns looks up and removes the remembered purchase, so the
        // callback gets null for a purchase that no query or update has seen.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (result, token) -> callback.onConsumeFinished(new BillingResultWrapper(result), knownPurchases.remove(token)));
    }

    /**
     * The flow's own state hears its outcome; a paid purchase whose order was closed or canceled
     * meanwhile goes on as an unfinished order under the same order id.
     * The game's listener and the billing callback hear every update.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The flow pair is taken and cleared first, so one update serves one flow; a later update
        // with no flow reaches only the game listener and the billing callback.
        PayOrder order = flowOrder;
        FlowListener listener = flowListener;
        flowOrder = null;
        flowListener = null;
        List<PurchaseInfo> infos = new ArrayList<>();
        if (purchases != null) {
            for (Purchase p : purchases) {
                // The subscription flag comes from the flow's order; with no flow, every purchase
                // is marked as not a subscription.
                infos.add(remember(new PurchaseInfo(p, order != null && order.getPayRequest().isSubscription())));
            }
        }
        // Only the first purchase goes to the flow listener.
        PurchaseInfo purchase = infos.isEmpty() ? null : infos.get(0);
        if (order != null && listener != null) {
            // An open order's listener hears every outcome, including an unpaid one where purchase
            // is null.
            if (!order.isClosed() && !order.isCanceled()) {
                listener.onFlowFinished(new BillingResultWrapper(result), purchase);
            } else if (purchase != null) {
                PayOrder retry = new PayOrder(order.getPayRequest(), order.getPayMode()).setOrderId(order.getOrderId())
                        .setUserId(order.getUserId()).setProductId(order.getProductId()).setPurchase(purchase);
                retry.setTracker(order.getTracker());
                billingCallback.onUnfinishedOrder(retry);
            }
        }
        // The game's listener gets all purchases of the update whether or not a flow was tracked.
        PayListener gameListener = ListenerHolder.get();
        if (gameListener != null) {
            gameListener.onQueryFinished(new BillingResultWrapper(result), infos);
        }
        billingCallback.onPurchasesUpdated(result, purchases);
    }

    private PurchaseInfo remember(PurchaseInfo purchase) {
        // A purchase with the same token replaces the earlier entry.
        knownPurchases.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }
}
