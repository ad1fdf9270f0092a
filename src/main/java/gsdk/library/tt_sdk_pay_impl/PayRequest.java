package gsdk.library.tt_sdk_pay_impl;

import java.util.HashMap;
import java.util.Map;

/**
 * What a game asks to pay: the product, the paying user and merchant, and what the order carries
 * to the server.
 */
public class PayRequest {
    private String productId;
    private String userId;
    private String merchantId;
    private String roleId;
    private String extraPayload;
    private boolean subscription;
    private boolean directPay;
    private final Map<String, String> extraParams = new HashMap<>();

    public PayRequest(long createTime) {
    }

    public String getProductId() {
        return productId;
    }

    public PayRequest setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public PayRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public PayRequest setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public PayRequest setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getExtraPayload() {
        return extraPayload;
    }

    public PayRequest setExtraPayload(String extraPayload) {
        this.extraPayload = extraPayload;
        return this;
    }

    /** The extra payload, as the order stores it. */
    public String getBizContent() {
        return extraPayload;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public PayRequest setSubscription(boolean subscription) {
        this.subscription = subscription;
        return this;
    }

    /** Pay without a server order; needs the online switch too. */
    public boolean isDirectPay() {
        return directPay;
    }

    public PayRequest setDirectPay(boolean directPay) {
        this.directPay = directPay;
        return this;
    }

    /** Sent along with the token upload. */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }
}
