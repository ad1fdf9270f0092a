/*
 * Copies a PriceInfo's id, display price and micros once at construction, so a game holds plain
 * values and no reference to the store's SkuDetails; SubscriptionDetail extends it with the
 * period.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * A product as a game shows it.
 */
public class ProductDetail {
    private final String productId;
    private final String price;
    private final long priceAmountMicros;

    public ProductDetail(PriceInfo info) {
        productId = info.getProductId();
        price = info.getPrice();
        priceAmountMicros = info.getPriceAmountMicros();
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
