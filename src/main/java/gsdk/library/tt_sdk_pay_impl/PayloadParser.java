package gsdk.library.tt_sdk_pay_impl;

import android.text.TextUtils;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload a purchase flow attaches to its purchase: user id, order id, merchant id and the
 * extra payload, as JSON.
 */
public class PayloadParser {
    public static String build(PayOrder order) {
        return EventReporter.json("user_id", order.getUserId(), "order_id", order.getOrderId(),
                "merchant_id", order.getPayRequest().getMerchantId(),
                "extra_payload", order.getPayRequest().getExtraPayload()).toString();
    }

    /** (user id, (order id, merchant id)), or null when the payload is no such JSON. */
    public static Pair<String, Pair<String, String>> parse(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(payload);
            return new Pair<>(json.optString("user_id"),
                    new Pair<>(json.optString("order_id"), json.optString("merchant_id")));
        } catch (JSONException e) {
            return null;
        }
    }
}
