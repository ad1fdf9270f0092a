package gsdk.library.tt_sdk_pay_impl;

/**
 * The step after the reward's token upload: queries the reward's order while the router runs
 * PreregisterConsumeState.
 */
public class PreregisterUploadTokenState extends QueryOrderState {

    public PreregisterUploadTokenState(PipoPayManager stateRouter, BillingFactory dataStore,
                                       ObserverWrapper observerWrapper) {
        super(stateRouter, dataStore, observerWrapper, null);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.PreregisterQueryOrder;
    }
}
