// Stand-in for the PipoPay SDK: the pay server's answer to an order creation.
package com.bytedance.android.pipopay.impl.net.entity;

public class CreateOrderResponseEntity extends ResponseEntity {
}
