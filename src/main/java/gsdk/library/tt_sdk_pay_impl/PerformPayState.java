package gsdk.library.tt_sdk_pay_impl;

/**
 * The step after the purchase flow (PerformPay): it uploads the paid purchase's token, which is
 * UploadTokenState's work under the name the router gives it.
 */
public class PerformPayState extends UploadTokenState {

    public PerformPayState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper,
                           PayOptions payConfig) {
        super(stateRouter, dataStore, observerWrapper, payConfig);
    }
}
