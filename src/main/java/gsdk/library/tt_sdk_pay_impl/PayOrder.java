/*
 * A mutable state object carried through the pay states. Setters return this for chaining, and
 * volatile flags record cancellation, query, consumption and finish as different threads reach
 * those steps. beginTime starts at construction and is reset by begin(), but isClosed() only
 * counts it after startTimeoutCheck(). Completion, success and the OrderInfo snapshot are all
 * derived from the flags and the held purchase.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One pay as the states walk it: the request, the ids, the purchase and how far it got. It is
 * completed once the server reported it paid and its purchase, if any, was consumed.
 */
public class PayOrder {
    /**
     * Ten minutes in milliseconds, which is 600000.
     */
    private static final long TIMEOUT_MS = 10 * 60 * 1000;

    private final PayRequest request;
    private final PayMode payMode;
    /**
     * Each order starts with a random 32-character hex id (a UUID without its four hyphens);
     * setOrderId can replace it.
     */
    private String orderId = newOrderId();
    private String productId;
    private String userId;
    private PurchaseInfo purchase;
    private PriceInfo priceInfo;
    private PayTracker tracker;
    private long purchaseTime;
    private String originalJson;
    /**
     * Measured on the uptime clock, which does not advance in deep sleep, so time spent asleep
     * does not count toward the timeout.
     */
    private long beginTime = SystemClock.uptimeMillis();
    private boolean timeoutCheck;
    private volatile boolean retry;
    private volatile boolean finished;
    private volatile boolean canceled;
    private volatile boolean queried;
    private volatile boolean consumed;

    public PayOrder(PayRequest request, PayMode payMode) {
        this.request = request;
        this.payMode = payMode;
        // Product id and user id are copied from the request once, so later setters on the request
        // do not reach the order.
        productId = request.getProductId();
        userId = request.getUserId();
    }

    private static String newOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public PayRequest getPayRequest() {
        return request;
    }

    public PayMode getPayMode() {
        return payMode;
    }

    public String getOrderSource() {
        return payMode == PayMode.PRE ? "preregister" : "pay";
    }

    public String getOrderId() {
        return orderId;
    }

    public PayOrder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public PayOrder setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public PayOrder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public PurchaseInfo getPurchase() {
        return purchase;
    }

    public PayOrder setPurchase(PurchaseInfo purchase) {
        this.purchase = purchase;
        return this;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public PayOrder setPriceInfo(PriceInfo priceInfo) {
        this.priceInfo = priceInfo;
        return this;
    }

    public PayTracker getTracker() {
        return tracker;
    }

    public void setTracker(PayTracker tracker) {
        this.tracker = tracker;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /** A token upload for a purchase that did not come from this order's own flow. */
    public boolean getExtraToken() {
        // True for a retried upload or for EXTRA_TOKEN mode.
        return retry || payMode == PayMode.EXTRA_TOKEN;
    }

    /** An order recovered without an id gets a new one. */
    public void checkValid() {
        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(orderId)) {
            orderId = newOrderId();
        }
    }

    /** Sent with each server call: the held extra info and the mode. */
    public Map<String, String> getRequestParams() {
        // pay_mode is put last, so it replaces any extra info entry of the same name.
        Map<String, String> params = new HashMap<>(ExtraInfoHolder.get());
        params.put("pay_mode", payMode.name());
        return params;
    }

    public void begin() {
        beginTime = SystemClock.uptimeMillis();
    }

    /** From now on the order closes itself once it has run longer than the timeout. */
    public void startTimeoutCheck() {
        timeoutCheck = true;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isClosed() {
        // For example, an order begun at uptime 0 with the check on counts as closed from 600001
        // ms; without the check, only markFinished closes it.
        return finished || (timeoutCheck && SystemClock.uptimeMillis() - beginTime > TIMEOUT_MS);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void markQueried() {
        queried = true;
    }

    public void markConsumed() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isCompleted() {
        // queried is required in every case; a held purchase must also be consumed, while an order
        // with no purchase needs nothing more.
        return queried && (consumed || purchase == null);
    }

    public boolean isSuccess() {
        // Identical to isCompleted(); no result code is consulted.
        return isCompleted();
    }

    public OrderInfo getOrderInfo() {
        // Builds a new snapshot on each call, so later changes to the order do not alter it; the
        // token is null when no purchase is held.
        OrderInfo info = new OrderInfo();
        info.orderId = orderId;
        info.productId = productId;
        info.userId = userId;
        info.purchaseToken = purchase == null ? null : purchase.getPurchaseToken();
        info.purchaseTime = purchaseTime;
        info.originalJson = originalJson;
        return info;
    }
}
