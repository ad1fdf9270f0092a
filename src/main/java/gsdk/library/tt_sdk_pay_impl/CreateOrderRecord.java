/*
 * Holds an order creation's product, order, merchant, mode and source, stamps the start in
 * begin(), and in end() passes them to EventReporter with the outcome and elapsed uptime.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Times one order creation and reports it as "pipo_create_order".
 */
public class CreateOrderRecord {
    private final JSONObject params;
    private long startTime;

    public CreateOrderRecord(String productId, String orderId, String merchantId, PayMode payMode, String orderSource) {
        params = EventReporter.json("product_id", productId, "order_id", orderId, "merchant_id", merchantId, "pay_mode", payMode, "order_source", orderSource);
    }

    public void begin() {
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * params is changed in place by reportRecord, so a second end() overwrites the first outcome's
     * keys; a null result there leaves the earlier code and message.
     */
    public void end(boolean success, PayResult result) {
        EventReporter.getInstance().reportRecord("pipo_create_order", params, startTime, success, result);
    }
}
