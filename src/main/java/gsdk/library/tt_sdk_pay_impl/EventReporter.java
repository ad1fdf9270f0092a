/*
 * Turns pay progress into monitor events. Reports about an order go through send(), which builds a
 * category object from the order's ids, the result's codes and any extra keys. Records and
 * connection reports call emit() directly, and records add a metric object holding the duration.
 * One shared instance holds the monitor in a volatile field; until setMonitor gives a non-null
 * monitor, every event is dropped. json() is the common builder for all of these objects.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

import com.bytedance.android.pipopay.PipoPay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pay events to the monitor given in InitParams.eventMonitor.
 */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    private volatile PipoPay.Monitor monitor;

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void setMonitor(PipoPay.Monitor monitor) {
        this.monitor = monitor;
    }

    public void reportStart(PayOrder order) {
        send("pipo_pay_start", order, null, null);
    }

    public void reportStateResult(PayOrder order, PayResult result, PayStateType type) {
        send("pipo_pay_state_result", order, result, json("state", type));
    }

    public void reportFinish(PayOrder order, PayResult result, OrderInfo orderInfo) {
        send("pipo_pay_end", order, result, null);
    }

    public void reportQueryResult(PayOrder order, PayResult result) {
        send("pipo_query_order_result", order, result, null);
    }

    public void reportExtraQuerySuccess(PayOrder order, PurchaseInfo purchase) {
        // Success is reported as code 0 and detail 0, with the purchase token added as an extra
        // key.
        send("pipo_extra_query_order", order, new PayResult(0, 0, "success"), json("token", purchase.getPurchaseToken()));
    }

    public void reportExtraQueryFailed(PayOrder order, PurchaseInfo purchase, PayResult result) {
        send("pipo_extra_query_order", order, result, json("token", purchase.getPurchaseToken()));
    }

    public void reportConnect(String scene, BillingResultWrapper result) {
        // A null result is reported as success with code 0; any non-null result is reported with
        // success false and its response code.
        emit("pipo_billing_connect", json("scene", scene, "success", result == null,
                "code", result == null ? 0 : result.getResponseCode()), null);
    }

    /** Ends a record: the step's data, whether it worked and how long it took. */
    void reportRecord(String event, JSONObject params, long startTime, boolean success, PayResult result) {
        try {
            // params belongs to the caller's record and is modified here, not copied.
            params.put("success", success);
            // Without a result only success is added, and code, detail_code and message are left
            // out.
            if (result != null) {
                params.put("code", result.getCode()).put("detail_code", result.getDetailCode()).put("message", result.getMessage());
            }
        } catch (JSONException ignored) {
        }
        // Duration goes in the metric object and is measured on the uptime clock from the record's
        // begin(); for example, a start of 1000 and a current uptime of 1350 give 350.
        emit(event, params, json("duration", SystemClock.uptimeMillis() - startTime));
    }

    private void send(String event, PayOrder order, PayResult result, JSONObject extra) {
        // Order keys are put first, so result keys and extra keys of the same name replace them.
        JSONObject category = json("product_id", order.getProductId(), "order_id", order.getOrderId(),
                "pay_mode", order.getPayMode(), "user_id", order.getUserId());
        if (result != null) {
            try {
                category.put("code", result.getCode()).put("detail_code", result.getDetailCode()).put("message", result.getMessage());
            } catch (JSONException ignored) {
            }
        }
        if (extra != null) {
            try {
                // Extra keys are copied last, so a key such as state or token replaces any order
                // or result key of that name.
                for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    category.put(key, extra.get(key));
                }
            } catch (JSONException ignored) {
            }
        }
        emit(event, category, null);
    }

    private void emit(String event, JSONObject category, JSONObject metric) {
        // The volatile field is read once, so a concurrent setMonitor(null) cannot clear it
        // between the check and the call.
        PipoPay.Monitor m = monitor;
        if (m != null) {
            m.a(event, category, metric, null);
        }
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject();
        // A JSONException ends the loop and returns the pairs put so far.
        try {
            // Arguments are walked in pairs, and the i + 1 < length test drops a trailing key
            // without a value; for example, three arguments yield one entry.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                // Enums go in as their toString() text, for example PayMode.NOMAL as "NOMAL"; a
                // key that is not a String throws a ClassCastException, which this method does not
                // catch.
                object.put((String) keyValues[i], value instanceof Enum ? value.toString() : value);
            }
        } catch (JSONException ignored) {
        }
        return object;
    }
}
