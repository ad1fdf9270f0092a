package gsdk.library.tt_sdk_pay_impl;

import com.bytedance.android.pipopay.impl.net.entity.ResponseEntity;

/**
 * The pay server's answer to an order query.
 */
public class OrderQueryResult extends ResponseEntity {
    public String status;

    public OrderStatus getOrderStatus() {
        return OrderStatus.valueOf(status);
    }
}
