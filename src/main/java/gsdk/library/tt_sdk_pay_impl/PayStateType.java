package gsdk.library.tt_sdk_pay_impl;

/**
 * The step a state reports; PipoPayManager.createTaskState maps it to the state that follows.
 */
public enum PayStateType {
    CreateOrder, PerformPay, UploadToken, QueryOrder, Consume,
    ExtraUploadToken, ExtraQueryOrder, ExtraConsume,
    PreregisterCreateOrder, PreregisterUploadToken, PreregisterQueryOrder, PreregisterConsume
}
