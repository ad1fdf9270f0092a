/*
 * Pairs the error of a succession code call with the succession code it returned; the constructor
 * sets both public fields.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.GSDKError;

@Keep
public class TTSuccessionCodeResult {
    public GSDKError gsdkError;
    public String successionCode;

    public TTSuccessionCodeResult(GSDKError gsdkError, String successionCode) {
        this.gsdkError = gsdkError;
        this.successionCode = successionCode;
    }
}
