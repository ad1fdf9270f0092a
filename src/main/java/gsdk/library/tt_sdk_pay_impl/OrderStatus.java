package gsdk.library.tt_sdk_pay_impl;

/**
 * An order's status on the pay server. Query results carry the ordinal as detail code.
 */
public enum OrderStatus {
    Created, Processing, Success, Failed, Closed, Expired, Abandoned, SusPended, Preorder
}
