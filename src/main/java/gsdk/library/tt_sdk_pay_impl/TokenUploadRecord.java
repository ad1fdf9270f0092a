/*
 * Builds its event parameters, the purchase token included, at construction, records an uptime
 * start in begin() and, in end(), passes them to EventReporter.reportRecord; calling end without
 * begin reports a start of 0.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Times one token upload and reports it as "pipo_upload_token".
 */
public class TokenUploadRecord {
    private final JSONObject params;
    private long startTime;

    public TokenUploadRecord(String productId, String orderId, String token, PayMode payMode) {
        params = EventReporter.json("product_id", productId, "order_id", orderId, "token", token, "pay_mode", payMode);
    }

    public void begin() {
        startTime = SystemClock.uptimeMillis();
    }

    public void end(boolean success, PayResult result) {
        EventReporter.getInstance().reportRecord("pipo_upload_token", params, startTime, success, result);
    }
}
