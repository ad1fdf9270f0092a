package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.GSDKError;

/**
 * Result of the age gate dialog: the age worked out from the birth date the user entered, and
 * whether that age passes the gate.
 */
@Keep
public interface IAgeGateCallback {
    void onSuccess(int age, boolean passed);

    void onFailed(GSDKError error);
}
