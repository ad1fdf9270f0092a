package gsdk.library.tt_sdk_pay_impl;

/**
 * One step of a pay. bindRequest attaches the order and starts the step.
 */
public interface PayStateHandler {

    void bindRequest(PayOrder request);

    PayStateType getStateType();

    /** The name callers start a step by. */
    default void execute(PayOrder request) {
        bindRequest(request);
    }

    default PayStateType getType() {
        return getStateType();
    }
}
