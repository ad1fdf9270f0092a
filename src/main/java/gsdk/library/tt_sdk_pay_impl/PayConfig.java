package gsdk.library.tt_sdk_pay_impl;

public class PayConfig {
    /** The game's account, sent with each order creation. */
    public static volatile String account;
}
