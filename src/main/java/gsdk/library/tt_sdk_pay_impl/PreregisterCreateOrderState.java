package gsdk.library.tt_sdk_pay_impl;

/**
 * The step after the reward's order creation: uploads the reward's token. The router then runs
 * PreregisterUploadTokenState.
 */
public class PreregisterCreateOrderState extends UploadTokenState {

    public PreregisterCreateOrderState(PipoPayManager stateRouter, BillingFactory dataStore,
                                       ObserverWrapper observerWrapper) {
        super(stateRouter, dataStore, observerWrapper, null);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.PreregisterUploadToken;
    }
}
