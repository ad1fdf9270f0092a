// Stand-in for the Google Play Billing library: hears how a connection to the store ends.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
