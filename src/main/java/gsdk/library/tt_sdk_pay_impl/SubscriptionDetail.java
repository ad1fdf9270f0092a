/*
 * Adds the store's subscription period string to the fields ProductDetail copies, read from the
 * same PriceInfo during construction.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * A subscription as a game shows it.
 */
public class SubscriptionDetail extends ProductDetail {
    private final String subscriptionPeriod;

    public SubscriptionDetail(PriceInfo info) {
        super(info);
        subscriptionPeriod = info.getSubscriptionPeriod();
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
