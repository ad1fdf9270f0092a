package gsdk.library.tt_sdk_pay_impl;

/**
 * First step of a preregister reward: creates the reward's order on the server. The router then
 * runs PreregisterCreateOrderState.
 */
public class PreregisterRewardState extends CreateOrderState {

    public PreregisterRewardState(PipoPayManager stateRouter, BillingFactory dataStore, ObserverWrapper observerWrapper) {
        super(stateRouter, dataStore, observerWrapper, null);
    }

    @Override
    public PayStateType getStateType() {
        return PayStateType.PreregisterCreateOrder;
    }
}
