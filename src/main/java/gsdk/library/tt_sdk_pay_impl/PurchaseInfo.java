package gsdk.library.tt_sdk_pay_impl;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase. Its developer payload is the one the purchase flow attached (PayloadParser);
 * a preregister reward has neither payload nor order id.
 */
public class PurchaseInfo {
    private final Purchase purchase;
    private final boolean subscription;

    public PurchaseInfo(Purchase purchase, boolean subscription) {
        this.purchase = purchase;
        this.subscription = subscription;
    }

    public String getProductId() {
        // Only the first sku is used; the purchase must list at least one, or get(0) throws.
        return purchase.getSkus().get(0);
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public int getPurchaseState() {
        return purchase.getPurchaseState();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    public boolean isSubscription() {
        return subscription;
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    /** What the token upload sends as purchase data. */
    public String getPurchaseData() {
        // TokenUploadRequest.setPurchaseData later reads the "purchaseToken" field out of this
        // JSON text.
        return purchase.getOriginalJson();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getDeveloperPayload() {
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        // Without account identifiers the payload is the empty string, which the JSON parse in
        // getExtraPayload rejects, so the extra payload then comes out as "".
        return ids == null ? "" : ids.getObfuscatedProfileId();
    }

    public String getExtraPayload() {
        try {
            // optString yields "" for a missing key, so a payload without "extra_payload" gives
            // the same "" as one that is not JSON; {"user_id":"u1","extra_payload":"x"} gives "x".
            return new JSONObject(getDeveloperPayload()).optString("extra_payload");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "PurchaseInfo{" + getOriginalJson() + "}";
    }
}
