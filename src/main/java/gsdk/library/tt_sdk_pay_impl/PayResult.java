/*
 * A mutable result built either with the three-value constructor or with chainable setters. Mode
 * defaults to UNKNOWN, and request and sku type stay null until set. Success is judged on the code
 * alone, so a nonzero detail code on a code-0 result does not make it a failure.
 */
package gsdk.library.tt_sdk_pay_impl;

/**
 * Outcome handed to observers: code 0 is success, otherwise the failing step's code with a detail
 * code.
 */
public class PayResult {
    private int code;
    private int detailCode;
    private String message;
    /**
     * Stays UNKNOWN unless setMode is called, and the three-value constructor does not set it.
     */
    private PayMode payMode = PayMode.UNKNOWN;
    private PayRequest payRequest;
    private String skuType;

    public PayResult() {
    }

    public PayResult(int code, int detailCode, String message) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public PayResult setCode(int code) {
        this.code = code;
        return this;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public PayResult setDetailCode(int detailCode) {
        this.detailCode = detailCode;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public PayResult setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Only code is checked; for example, PayResult(0, 5, "x") is a success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public PayMode getPayMode() {
        return payMode;
    }

    public PayResult setMode(PayMode payMode) {
        this.payMode = payMode;
        return this;
    }

    public PayRequest getPayRequest() {
        return payRequest;
    }

    public PayResult setRequest(PayRequest payRequest) {
        this.payRequest = payRequest;
        return this;
    }

    public String getSkuType() {
        return skuType;
    }

    public PayResult setSkuType(String skuType) {
        this.skuType = skuType;
        return this;
    }

    @Override
    public String toString() {
        // The request and sku type are left out of the text.
        return "PayResult{code=" + code + ", detailCode=" + detailCode + ", message=" + message
                + ", payMode=" + payMode + "}";
    }
}
