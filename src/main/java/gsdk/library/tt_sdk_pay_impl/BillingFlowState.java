/*
 * A pay state that finds the product's price info, from the shared BillingFactory or by a
 * one-product store query, and launches the purchase flow on the activity. The activity is held
 * weakly, so a screen that is gone fails the pay instead of being kept alive. After a paid flow,
 * the purchase is set on the order and saved locally with the extra payload. The order is then
 * handed to the task state that the router creates next.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Runs the store's purchase flow for the order on the activity. A paid purchase moves the order
 * on; a flow that ends unpaid, a product the store does not sell or a lost activity finish the pay
 * with 206 and the store's response code (1 when the user cancelled).
 */
public class BillingFlowState extends BaseState {
    private final WeakReference<Activity> activityRef;
    private final BillingClientWrapper billingClient;

    public BillingFlowState(Activity activity, PipoPayManager stateRouter, BillingClientWrapper billingClient,
                            BillingFactory dataStore, ObserverWrapper observerWrapper, PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
        this.activityRef = new WeakReference<>(activity);
        this.billingClient = billingClient;
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.PerformPay;
    }

    @Override
    protected int getStateCode() {
        return 206;
    }

    @Override
    public void bindRequest(PayOrder r) {
        super.bindRequest(r);
        // A canceled or closed order stops after binding, with no user check or store call.
        if (r.isCanceled() || r.isClosed()) {
            return;
        }
        PayResult checkRes = checkUserState();
        if (!checkRes.isSuccess()) {
            finishPay(checkRes);
            return;
        }
        // A price cached by any earlier query skips the store query.
        PriceInfo price = dataStore.get(r.getProductId());
        if (price != null) {
            launch(price);
            return;
        }
        billingClient.querySkuDetails(r.getPayRequest().isSubscription() ? "subs" : "inapp",
                Collections.singletonList(r.getProductId()), (result, details) -> {
                    // Every returned info is cached, even when the requested product is missing
                    // from the list.
                    dataStore.put((List<PriceInfo>) details);
                    PriceInfo found = dataStore.get(r.getProductId());
                    if (found != null) {
                        launch(found);
                    } else {
                        // When the store answers OK but lacks the product, code 4 is used; for
                        // example, result 0 with an empty list gives PayResult(206, 4, ...). A
                        // failing store code is passed on as it is.
                        finishPay(new PayResult(206, result.getResponseCode() == 0 ? 4 : result.getResponseCode(),
                                "the store does not sell " + r.getProductId()));
                    }
                });
    }

    private void launch(PriceInfo price) {
        // The price is set on the order before the activity check, so it stays there even when the
        // launch fails.
        order.setPriceInfo(price);
        Activity activity = activityRef.get();
        if (activity == null) {
            // -1 marks a lost activity, since the store gave no code.
            finishPay(new PayResult(206, -1, "no activity to run the purchase flow on"));
            return;
        }
        BillingResultWrapper launched = billingClient.launchBillingFlow(activity, order,
                dataStore.newFlowParams(price, order), this::onFlowFinished);
        // A launch that the store refuses at once finishes with the store's code and debug
        // message; otherwise the outcome arrives in onFlowFinished.
        if (launched.getResponseCode() != 0) {
            finishPay(new PayResult(206, launched.getResponseCode(), launched.getDebugMessage()));
        }
    }

    private void onFlowFinished(BillingResultWrapper result, PurchaseInfo purchase) {
        if (result.getResponseCode() != 0 || purchase == null) {
            if (result.getResponseCode() == 1) {
                // Code 1 also marks the order canceled, so a later paid update for it takes the
                // wrapper's unfinished-order path.
                order.cancel();
            }
            finishPay(new PayResult(206, result.getResponseCode(),
                    "purchase flow ended unpaid: " + result.getDebugMessage()));
            return;
        }
        order.setPurchase(purchase);
        Context context = stateRouter.getContext();
        // Without a context the purchase is not saved locally, but the order still moves on.
        if (context != null) {
            LocalOrderStore.savePurchase(context, order.getOrderId(), EventReporter.json(
                    "extra_payload", order.getPayRequest().getExtraPayload(), "purchase", purchase.getOriginalJson()));
        }
        PayStateHandler taskState = stateRouter.createTaskState(this);
        // When the router gives no task state, this state leaves the pay unfinished.
        if (taskState != null) {
            taskState.bindRequest(order);
        }
    }
}
