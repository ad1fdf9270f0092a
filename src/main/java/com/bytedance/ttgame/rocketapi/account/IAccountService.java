package com.bytedance.ttgame.rocketapi.account;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

/** The account module's login state and logout, for other modules of the SDK. */
public interface IAccountService extends IModuleApi {
    boolean isLogin();

    void logout(Context context, IAccountCallback<UserInfoResult> callback);
}
