/*
 * Receives a consume's billing result together with the purchase it concerned.
 */
package gsdk.library.tt_sdk_pay_impl;

public interface ConsumeCallback {
    void onConsumeFinished(BillingResultWrapper result, PurchaseInfo purchase);
}
