package gsdk.library.tt_sdk_pay_impl;

/**
 * A product as a game shows it.
 */
public class ProductDetail {
    private final String productId;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;
    private final String title;
    private final String description;

    public ProductDetail(PriceInfo info) {
        productId = info.getProductId();
        price = info.getPrice();
        priceAmountMicros = info.getPriceAmountMicros();
        currencyCode = info.getCurrencyCode();
        title = info.getTitle();
        description = info.getDescription();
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

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
