/*
 * Service that gives the SdkConfig and SDK version, plus mutable login state (way, type and an
 * in-progress flag) and a UI flag.
 */
package com.bytedance.ttgame.main.internal;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.IModuleApi;

public interface IGameSdkConfigService extends IModuleApi {
    SdkConfig getSdkConfig();

    String getSdkVersion();

    String getLoginWay();

    void setLoginWay(String loginWay);

    String getLoginType();

    void setLoginType(String loginType);

    boolean isLogining();

    void setIsLogining(boolean logining);

    int getUiFlag();
}
