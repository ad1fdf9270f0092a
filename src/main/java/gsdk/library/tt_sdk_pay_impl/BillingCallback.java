package gsdk.library.tt_sdk_pay_impl;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears BillingClientWrapper: every purchase update, and a paid purchase whose order had already
 * closed.
 */
public interface BillingCallback {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);

    void onUnfinishedOrder(PayOrder task);
}
