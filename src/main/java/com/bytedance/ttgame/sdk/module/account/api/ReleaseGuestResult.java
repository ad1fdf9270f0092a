package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.GSDKError;

/**
 * Outcome of releasing the current visitor account; userId is the released visitor.
 */
@Keep
public class ReleaseGuestResult {
    public GSDKError gsdkError;
    public long userId;

    public ReleaseGuestResult(GSDKError gsdkError, long userId) {
        this.gsdkError = gsdkError;
        this.userId = userId;
    }
}
