/*
 * Wraps one billing-library SkuDetails and reads every value straight from it, so each getter
 * reflects the wrapped object; ProductDetail and SubscriptionDetail copy these values for a game.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.android.billingclient.api.SkuDetails;

/**
 * A product as the store sells it.
 */
public class PriceInfo {
    private final SkuDetails details;

    public PriceInfo(SkuDetails details) {
        this.details = details;
    }

    public SkuDetails getSkuDetails() {
        return details;
    }

    public String getProductId() {
        return details.getSku();
    }

    public String getPrice() {
        return details.getPrice();
    }

    /**
     * Micros are millionths of the currency unit, so a price of 0.99 reads as 990000.
     */
    public long getPriceAmountMicros() {
        return details.getPriceAmountMicros();
    }

    public String getCurrencyCode() {
        return details.getPriceCurrencyCode();
    }

    public String getSubscriptionPeriod() {
        return details.getSubscriptionPeriod();
    }
}
