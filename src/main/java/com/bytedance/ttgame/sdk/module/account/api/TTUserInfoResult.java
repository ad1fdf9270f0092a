package com.bytedance.ttgame.sdk.module.account.api;

import com.bytedance.ttgame.base.GSDKError;

/** A login, bind or switch result: the user (or null) and the error, code 0 on success. */
public class TTUserInfoResult {
    public TTUserInfo data;
    public GSDKError gsdkError;

    public TTUserInfoResult() {
    }

    public TTUserInfoResult(TTUserInfo data, GSDKError gsdkError) {
        this.data = data;
        this.gsdkError = gsdkError;
    }

    @Override
    public String toString() {
        return "TTUserInfoResult{data=" + data + ", gsdkError=" + gsdkError + "}";
    }
}
