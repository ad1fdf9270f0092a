/*
 * Contract for the payment entry point. It covers observer and listener registration,
 * configuration, account and SKU-list setup, and starting a payment with or without an Activity.
 * It also covers consuming a purchase, event logging, readiness checks and release.
 */
package gsdk.library.tt_sdk_pay_impl;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public interface PayEnvironment {

    void addObserver(PayObserver observer);

    void removeObserver(PayObserver observer);

    void clear();

    void logEvent(Context context, JSONObject basicParams);

    void consumePurchase(PurchaseInfo purchase);

    void release();

    void setConfig(InitParams params);

    void setAccount(String account);

    void setSkuList(List<String> list);

    void setSkuListWithType(List<String> list, String type);

    InitParams getConfig();

    /**
     * Two entry points: this one also takes the Activity, while startPayFlow takes only the
     * request.
     */
    void startPay(Activity act, PayRequest request);

    void startPayFlow(PayRequest request);

    boolean isReady();

    void registerListener(PayListener purchaseListener);
}
