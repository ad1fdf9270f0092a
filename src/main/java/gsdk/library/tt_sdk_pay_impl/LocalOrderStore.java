/*
 * Keeps two private SharedPreferences files keyed by order id: one for orders whose server query
 * is pending, each stored as JSON with sku, role, user, merchant and payload, and one for purchase
 * JSON. Writes use apply(), so later reads in this process see them at once while the disk write
 * happens in the background.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders kept on the device by order id: those whose server query has not ended, and the paid
 * purchases not yet consumed.
 */
public class LocalOrderStore {
    private static SharedPreferences queryOrders(Context context) {
        return context.getSharedPreferences("pipo_pay_query_orders", Context.MODE_PRIVATE);
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences("pipo_pay_purchases", Context.MODE_PRIVATE);
    }

    public static void saveQueryOrder(Context context, String productId, String orderId, String roleId,
                                      String userId, String merchantId, String extraPayload) {
        JSONObject order = EventReporter.json("sku_id", productId, "role_id", roleId, "user_id", userId,
                "merchant_id", merchantId, "extra_payload", extraPayload);
        // Saving under an order id that is already stored replaces the earlier entry.
        queryOrders(context).edit().putString(orderId, order.toString()).apply();
    }

    public static void removeQueryOrder(Context context, String orderId) {
        queryOrders(context).edit().remove(orderId).apply();
    }

    public static Map<String, JSONObject> getAll(Context context) {
        Map<String, JSONObject> orders = new HashMap<>();
        for (Map.Entry<String, ?> e : queryOrders(context).getAll().entrySet()) {
            // Each stored value is read through String.valueOf; a value that is not valid JSON
            // maps to null instead of being skipped, so callers can receive null values.
            orders.put(e.getKey(), parse(String.valueOf(e.getValue())));
        }
        return orders;
    }

    public static void savePurchase(Context context, String orderId, JSONObject purchase) {
        purchases(context).edit().putString(orderId, purchase.toString()).apply();
    }

    /** The kept purchase of an order, or null. */
    public static JSONObject get(Context context, String orderId) {
        String purchase = purchases(context).getString(orderId, null);
        // A missing entry and an unparseable one both return null.
        return purchase == null ? null : parse(purchase);
    }

    public static void removePurchase(Context context, String orderId) {
        purchases(context).edit().remove(orderId).apply();
    }

    /**
     * Swallows the parse error and returns null, which getAll and get pass on.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
