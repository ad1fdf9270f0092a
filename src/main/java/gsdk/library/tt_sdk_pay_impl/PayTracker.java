/*
 * Stamps a start time on the uptime clock and logs at info level each state's outcome and the end
 * of the whole pay, each with the milliseconds elapsed since start().
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;

/**
 * Logs how long a pay and each of its steps took.
 */
public class PayTracker {
    private final String productId;
    private final String orderId;
    private final boolean subscription;
    private final PayMode mode;
    private long startTime;

    public PayTracker(String productId, String orderId, boolean subscription, PayMode mode,
                      ObserverWrapper observerWrapper, OrderInfo orderInfo) {
        this.productId = productId;
        this.orderId = orderId;
        this.subscription = subscription;
        this.mode = mode;
    }

    /**
     * Call this before the log methods; otherwise startTime is 0 and the elapsed figure is the
     * device's whole uptime.
     */
    public void start() {
        startTime = SystemClock.uptimeMillis();
    }

    public void onStateFinished(PayResult result, PayStateType type) {
        // Elapsed time runs from start(), not from the previous state; for example, a start at
        // 1000 and a current uptime of 2500 log 1500 ms.
        PayLogger.info(PipoPayConstants.PIPO_PAY_TAG, "PayTracker: %s pay of %s (order %s, subscription %s) ended in %s after %d ms: %s",
                mode, productId, orderId, subscription, type, SystemClock.uptimeMillis() - startTime, result);
    }

    public void onFinish(PayResult result, OrderInfo orderInfo) {
        PayLogger.info(PipoPayConstants.PIPO_PAY_TAG, "PayTracker: %s pay of %s ended after %d ms: %s, %s",
                mode, productId, SystemClock.uptimeMillis() - startTime, result, orderInfo);
    }
}
