/*
 * Builds its event parameters once at construction, stamps a start time in begin() and, in end(),
 * adds the order status and hands everything to EventReporter.reportRecord. begin must run first;
 * otherwise startTime is still 0.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times one order query and reports it, with the order status ordinal, as "pipo_query_order".
 */
public class QueryOrderRecord {
    private final JSONObject params;
    private long startTime;

    public QueryOrderRecord(String productId, String orderId, String merchantId, PayMode payMode) {
        params = EventReporter.json("product_id", productId, "order_id", orderId, "merchant_id", merchantId,
                "pay_mode", payMode);
    }

    public void begin() {
        // The uptime clock does not jump when the wall clock is changed.
        startTime = SystemClock.uptimeMillis();
    }

    public void end(boolean success, int orderStatus, PayResult result) {
        try {
            // The status goes into the same params object, so a second end call overwrites it and
            // reports again.
            params.put("order_status", orderStatus);
        } catch (JSONException ignored) {
        }
        EventReporter.getInstance().reportRecord("pipo_query_order", params, startTime, success, result);
    }
}
