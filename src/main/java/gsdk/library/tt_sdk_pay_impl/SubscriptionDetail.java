package gsdk.library.tt_sdk_pay_impl;

/**
 * A subscription as a game shows it.
 */
public class SubscriptionDetail extends ProductDetail {
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    public SubscriptionDetail(PriceInfo info) {
        super(info);
        subscriptionPeriod = info.getSubscriptionPeriod();
        freeTrialPeriod = info.getFreeTrialPeriod();
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
