// Stand-in for the Google Play Billing library's client. It answers unpaid: a purchase flow ends as
// cancelled by the user and the account owns nothing, unless code among the tests fills the store lists
// below. Answers arrive on the main looper, as the library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Products on sale; the example and tests put them here. */
    public static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<>();
    /** Purchases the account owns and has not consumed: those tests add here or to payments. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** Purchases the user pays with in the next purchase flow of their product; only tests add to it. */
    public static final List<Purchase> payments = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build checks neither that a listener was set nor that enablePendingPurchases was
         * called; the library's builder throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds on the next main-looper turn without contacting any store, unlike the
     * library, whose setup can finish with an error.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        BillingResult r = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        main.post(() -> l.onSkuDetailsResponse(r, found));
    }

    /** A purchase the tests put in payments comes back carrying the profile id the flow attaches. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase paid = null;
        for (Purchase p : payments) {
            if (p.getSkus().get(0).equals(sku)) {
                paid = p;
            }
        }
        // Shows no purchase screen: with no matching payment, the flow ends as USER_CANCELED on
        // the listener, yet the call itself returns OK.
        if (paid == null || !payments.remove(paid)) {
            main.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "canceled by the user"), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            Purchase purchase = new Purchase(new JSONObject(paid.getOriginalJson())
                    .put("obfuscatedProfileId", params.profileId).toString(), paid.getSignature());
            owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase consumed = null;
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) {
                consumed = p;
            }
        }
        BillingResult r = consumed != null && owned.remove(consumed) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        main.post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : owned) {
            if (ready && typeOf(p.getSkus().get(0)).equals(skuType)) {
                found.add(p);
            }
        }
        BillingResult r = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        main.post(() -> l.onQueryPurchasesResponse(r, found));
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalogue) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return SkuType.INAPP;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
