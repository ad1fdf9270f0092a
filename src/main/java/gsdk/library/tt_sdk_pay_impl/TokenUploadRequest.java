/*
 * Collects form fields in a map through chained setters, each of which overwrites any earlier
 * value for its key. TokenUploader puts toForm() into its request form last, so these fields
 * replace role, extra and request params that share a key.
 */
package gsdk.library.tt_sdk_pay_impl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form of a token upload; the token is read from the purchase data.
 */
public class TokenUploadRequest {
    private final Map<String, String> form = new HashMap<>();

    public TokenUploadRequest setOrderId(String orderId) {
        form.put("order_id", orderId);
        return this;
    }

    public TokenUploadRequest setProductId(String productId) {
        form.put("product_id", productId);
        return this;
    }

    public TokenUploadRequest setUserId(String userId) {
        form.put("user_id", userId);
        return this;
    }

    public TokenUploadRequest setMerchantId(String merchantId) {
        form.put("merchant_id", merchantId);
        return this;
    }

    public TokenUploadRequest setExtraToken(boolean extraToken) {
        // The server receives "1" or "0" rather than "true" or "false".
        form.put("extra_token", extraToken ? "1" : "0");
        return this;
    }

    public TokenUploadRequest setPurchaseData(String purchaseData) {
        form.put("purchase_data", purchaseData);
        try {
            // The token comes from the purchase JSON's "purchaseToken" field;
            // {"purchaseToken":"abc"} gives "abc", and JSON without that field stores "".
            form.put("token", new JSONObject(purchaseData).optString("purchaseToken"));
        } catch (JSONException e) {
            // If the text is not JSON, any earlier token is dropped, so getToken returns null
            // rather than a stale value.
            form.remove("token");
        }
        return this;
    }

    public TokenUploadRequest setSignature(String signature) {
        form.put("signature", signature);
        return this;
    }

    public TokenUploadRequest setPrice(String price) {
        form.put("price", price);
        return this;
    }

    public TokenUploadRequest setCurrency(String currency) {
        form.put("currency", currency);
        return this;
    }

    public String getToken() {
        return form.get("token");
    }

    Map<String, String> toForm() {
        // Returns a copy, so setter calls made after the form has been handed out do not change
        // it.
        return new HashMap<>(form);
    }
}
