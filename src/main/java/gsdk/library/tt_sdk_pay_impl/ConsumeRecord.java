/*
 * Holds a consume's product, order, mode and merchant from construction, stamps the start in
 * begin(), and in end() hands them to EventReporter, which adds the outcome and elapsed uptime.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Times one consume and reports it as "pipo_consume".
 */
public class ConsumeRecord {
    private final JSONObject params;
    private long startTime;

    public ConsumeRecord(String productId, String orderId, PayMode payMode, String merchantId) {
        params = EventReporter.json("product_id", productId, "order_id", orderId, "pay_mode", payMode, "merchant_id", merchantId);
    }

    public void begin() {
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Call begin() first; otherwise startTime stays 0 and the reported duration is the whole
     * device uptime.
     */
    public void end(boolean success, PayResult result) {
        EventReporter.getInstance().reportRecord("pipo_consume", params, startTime, success, result);
    }
}
