package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

/**
 * Result posted on the EventBus by the activate-code panel.
 */
@Keep
public class SdkUserInfo {
    private int code;

    public int getCode() {
        return code;
    }
}
