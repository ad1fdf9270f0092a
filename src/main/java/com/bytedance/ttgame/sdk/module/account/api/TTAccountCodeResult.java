/*
 * Pairs the error of an account code call with the account code it returned; the constructor sets
 * both public fields.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.GSDKError;

@Keep
public class TTAccountCodeResult {
    public GSDKError gsdkError;
    public String accountCode;

    public TTAccountCodeResult(GSDKError gsdkError, String accountCode) {
        this.gsdkError = gsdkError;
        this.accountCode = accountCode;
    }
}
