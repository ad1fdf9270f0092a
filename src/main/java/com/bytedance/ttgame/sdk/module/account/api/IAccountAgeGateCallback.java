package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.GSDKError;

/**
 * needAgeGate is true when the gate is open and the current user has not yet given a birth date;
 * age is the recorded age, or -1 when none is recorded.
 */
@Keep
public interface IAccountAgeGateCallback {
    void onSuccess(boolean needAgeGate, int age);

    void onFailed(GSDKError error);
}
