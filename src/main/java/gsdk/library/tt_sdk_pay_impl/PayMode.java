package gsdk.library.tt_sdk_pay_impl;

/**
 * How a pay runs: a new pay (NOMAL), a resumed order query (EXTRA_QUERY), a recovered purchase
 * (EXTRA_TOKEN) or a preregister reward (PRE).
 */
public enum PayMode {
    UNKNOWN, NOMAL, EXTRA_QUERY, EXTRA_TOKEN, PRE
}
