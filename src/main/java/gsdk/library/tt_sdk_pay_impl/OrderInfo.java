/*
 * Plain holder whose fields are filled inside the package (PayOrder.getOrderInfo sets all six) and
 * read by observers through getters; only product id and user id have public setters.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * What an observer learns of the order a result belongs to.
 */
public class OrderInfo {
    String orderId;
    String productId;
    String userId;
    String purchaseToken;
    long purchaseTime;
    String originalJson;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        // The token, purchase time and original JSON are left out, so logs carry only the three
        // ids.
        return "OrderInfo{orderId=" + orderId + ", productId=" + productId + ", userId=" + userId + "}";
    }
}
