package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

/**
 * Result posted on the EventBus by the activate-code panel.
 */
@Keep
public class SdkUserInfo {
    private int code;
    private String message;

    public SdkUserInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
