/*
 * Copies a billing library result's response code and debug message into final fields and prints
 * them in one line for logs and event reports.
 */
package gsdk.library.tt_sdk_pay_impl;

import com.android.billingclient.api.BillingResult;

public class BillingResultWrapper {
    public final int responseCode;
    public final String debugMessage;

    /**
     * Both values are read once here; a null result throws at this line.
     */
    public BillingResultWrapper(BillingResult result) {
        responseCode = result.getResponseCode();
        debugMessage = result.getDebugMessage();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
