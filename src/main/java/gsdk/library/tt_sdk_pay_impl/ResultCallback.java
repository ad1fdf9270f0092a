package gsdk.library.tt_sdk_pay_impl;

/**
 * Answer of a pay server call, delivered on the main thread.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(PayResult result);
}
