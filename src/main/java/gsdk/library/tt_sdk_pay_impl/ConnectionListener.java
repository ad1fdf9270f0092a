/*
 * Base store-connection callbacks that only log under the pay tag: connecting and connected at
 * info level, and a failure at warn level with the wrapped result's text.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * Hears a connection to the store; subclasses call super first.
 */
public class ConnectionListener {
    public void onConnecting() {
        PayLogger.info(PipoPayConstants.PIPO_PAY_TAG, "ConnectionListener: connecting to the store");
    }

    public void onConnected() {
        PayLogger.info(PipoPayConstants.PIPO_PAY_TAG, "ConnectionListener: connected to the store");
    }

    public void onConnectFailed(BillingResultWrapper result) {
        PayLogger.warn(PipoPayConstants.PIPO_PAY_TAG, "ConnectionListener: connection failed, " + result);
    }
}
