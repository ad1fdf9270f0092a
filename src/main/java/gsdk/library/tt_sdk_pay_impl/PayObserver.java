package gsdk.library.tt_sdk_pay_impl;

import java.util.List;

/**
 * A game's view of the pay module. Each callback arrives on the main thread.
 */
public interface PayObserver {
    default void onInitResult(PayResult result) {
    }

    default void onPayResult(PayResult result, OrderInfo orderInfo) {
    }

    default void onProductDetails(PayResult result, List<ProductDetail> details) {
    }

    default void onSubscriptionDetails(PayResult result, List<SubscriptionDetail> details) {
    }

    default void onPreregisterRewards(PayResult result, boolean applyRewards, List<ProductDetail> rewards) {
    }
}
