package com.bytedance.ttgame.rocketapi.account;

import com.bytedance.ttgame.base.GSDKError;

/** The outcome of an account operation: code 0 on success. */
public class UserInfoResult {
    public GSDKError gsdkError;

    public UserInfoResult(GSDKError gsdkError) {
        this.gsdkError = gsdkError;
    }

    @Override
    public String toString() {
        return "UserInfoResult{gsdkError=" + gsdkError + "}";
    }
}
