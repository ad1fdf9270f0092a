/*
 * Builds the form for an order creation from a snapshot of the held extra info plus the request's
 * ids, payload, subscription flag and the configured account. execute() then posts it to
 * "order/create" on a worker thread and delivers either the parsed response or a failure carrying
 * code 202 to the callback.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.bytedance.android.pipopay.impl.net.entity.CreateOrderResponseEntity;

import gsdk.library.wrapper_utility.ThreadUtils;

import java.util.Map;

/**
 * Creates the order on the pay server ("order/create"). Failures carry 202.
 */
public class CreateOrderTask {
    /**
     * ExtraInfoHolder.get() returns a copy, so the puts below never change the shared extra info,
     * and the keys set here replace extra info entries of the same name.
     */
    private final Map<String, String> form = ExtraInfoHolder.get();
    private final ResultCallback<CreateOrderResponseEntity> callback;

    public CreateOrderTask(PayRequest request, String orderId, String productId,
                           ResultCallback<CreateOrderResponseEntity> callback) {
        this.callback = callback;
        form.put("order_id", orderId);
        form.put("product_id", productId);
        form.put("merchant_id", request.getMerchantId());
        form.put("user_id", request.getUserId());
        form.put("role_id", request.getRoleId());
        form.put("biz_content", request.getBizContent());
        form.put("subscription", String.valueOf(request.isSubscription()));
        form.put("account", PayConfig.account);
    }

    /**
     * Each call starts a new request with the same form and callback.
     */
    public void execute() {
        ThreadUtils.execute(() -> TokenUploader.deliver(
                TokenUploader.call("order/create", form, CreateOrderResponseEntity.class, 202), callback));
    }
}
