/*
 * Defines the tag string that the pay manager puts at the front of its log messages.
 */
package gsdk.library.tt_sdk_pay_impl;

public class PipoPayConstants {
    public static final String PIPO_PAY_TAG = "{PipoPay}";
}
