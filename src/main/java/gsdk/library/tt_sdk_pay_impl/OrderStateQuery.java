/*
 * All three constructors end in the last one, which copies the caller's params and then puts the
 * ids and mode over them. The first adds a subscription flag, and the second fixes three tries and
 * normal mode. execute() runs the polling loop on a worker thread and hands the last answer to
 * TokenUploader.deliver. release() stops the loop before its next attempt and suppresses delivery.
 */
package gsdk.library.tt_sdk_pay_impl;

import gsdk.library.wrapper_utility.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the pay server for an order's status ("order/query") up to maxRetry times, half a second
 * apart, until the order succeeded or reached an end. Success is the status Success; any other
 * outcome fails with 204 and the status ordinal (-1 or the server's code when no status came).
 */
public class OrderStateQuery {
    private static final long RETRY_DELAY_MS = 500;

    private final Map<String, String> form = new HashMap<>();
    private final int maxRetry;
    /**
     * Set by release() from any thread, and checked before each attempt and again before delivery.
     */
    private volatile boolean released;

    public OrderStateQuery(String productId, String orderId, String merchantId, int maxRetry, String userId,
                           boolean subscription, PayMode payMode, String roleId) {
        this(productId, orderId, roleId, maxRetry, userId, merchantId, payMode, new HashMap<>());
        // Put after the delegated constructor has filled the form, so this value replaces any
        // subscription key from the params.
        form.put("subscription", String.valueOf(subscription));
    }

    public OrderStateQuery(String productId, String orderId, String roleId, String userId, String merchantId,
                           Map<String, String> requestParams) {
        this(productId, orderId, roleId, 3, userId, merchantId, PayMode.NOMAL, requestParams);
    }

    public OrderStateQuery(String productId, String orderId, String roleId, int maxRetry, String userId,
                           String merchantId, PayMode payMode, Map<String, String> requestParams) {
        // At least one attempt is made: a maxRetry of 0 or less becomes 1.
        this.maxRetry = Math.max(1, maxRetry);
        // Request params go in first, so the explicit ids below replace keys of the same name.
        form.putAll(requestParams);
        form.put("product_id", productId);
        form.put("order_id", orderId);
        form.put("role_id", roleId);
        form.put("user_id", userId);
        form.put("merchant_id", merchantId);
        form.put("pay_mode", payMode.name());
    }

    public void execute(ResultCallback<OrderQueryResult> callback) {
        ThreadUtils.execute(() -> {
            // Stays null if release() came before the first attempt, but delivery is skipped in
            // that case.
            Object answer = null;
            for (int attempt = 1; attempt <= maxRetry && !released; attempt++) {
                // An answer that is not an OrderQueryResult is not inspected and, if it is the
                // last one, is delivered unchanged.
                answer = TokenUploader.call("order/query", form, OrderQueryResult.class, 204);
                if (answer instanceof OrderQueryResult) {
                    // valueOf throws on a null or unknown status string, and nothing here catches
                    // it.
                    OrderStatus status = ((OrderQueryResult) answer).getOrderStatus();
                    if (status == OrderStatus.Success) {
                        break;
                    }
                    // Created (0) and Processing (1) become 204/0 and 204/1 and are retried; an
                    // ordinal above Success (2), such as Failed at 3, stops the loop at once.
                    answer = new PayResult(204, status.ordinal(), "order status is " + status);
                    if (status.ordinal() > OrderStatus.Success.ordinal()) {
                        break;
                    }
                }
                // There is no wait after the final attempt, so with maxRetry 3 the worst case is
                // three calls and two 500 ms waits.
                if (attempt < maxRetry) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without delivering anything.
                        return;
                    }
                }
            }
            // A release that arrives during the final call still suppresses delivery.
            if (!released) {
                TokenUploader.deliver(answer, callback);
            }
        });
    }

    public void release() {
        released = true;
    }
}
