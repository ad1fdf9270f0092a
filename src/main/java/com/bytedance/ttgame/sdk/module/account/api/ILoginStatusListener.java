package com.bytedance.ttgame.sdk.module.account.api;

import android.content.Context;

/** Hears every account result the account screens post. */
public interface ILoginStatusListener {
    void onLogin(Context context, TTUserInfoResult userInfo);
}
