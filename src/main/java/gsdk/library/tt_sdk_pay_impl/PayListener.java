package gsdk.library.tt_sdk_pay_impl;

import java.util.List;

/**
 * Hears the purchases the store reports.
 */
public interface PayListener {
    void onQueryFinished(BillingResultWrapper result, List<PurchaseInfo> purchases);
}
