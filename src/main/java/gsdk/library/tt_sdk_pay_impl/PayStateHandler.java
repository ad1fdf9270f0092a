package gsdk.library.tt_sdk_pay_impl;

/**
 * One step of the pay flow; bindRequest both attaches the order and starts the step.
 */
public interface PayStateHandler {

    void bindRequest(PayOrder request);

    PayStateType getStateType();
}
