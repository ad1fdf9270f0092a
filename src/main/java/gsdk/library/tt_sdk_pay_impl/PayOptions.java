package gsdk.library.tt_sdk_pay_impl;

/**
 * Options for the billing connection.
 */
public class PayOptions {
    /** Lets the store hand out purchases still pending payment. */
    public boolean enablePendingPurchases = true;
}
