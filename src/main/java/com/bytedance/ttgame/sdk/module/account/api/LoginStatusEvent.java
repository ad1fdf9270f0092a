package com.bytedance.ttgame.sdk.module.account.api;

/**
 * Posted on the EventBus when an account screen has a result. Types: 1 login panel, 2 switch,
 * 3 visitor bind, 6 without UI, 7 bind, 8 connect, 10 unbind, 11 force rebind.
 */
public class LoginStatusEvent {
    private final int eventType;
    private final TTUserInfoResult userInfo;

    public LoginStatusEvent(int eventType, TTUserInfoResult userInfo) {
        this.eventType = eventType;
        this.userInfo = userInfo;
    }

    public int getEventType() {
        return eventType;
    }

    public TTUserInfoResult getUserInfo() {
        return userInfo;
    }
}
