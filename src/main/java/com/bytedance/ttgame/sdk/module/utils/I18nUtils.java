package com.bytedance.ttgame.sdk.module.utils;

import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;

public final class I18nUtils {
    public static final int REGION_USA_EAST = 20;

    private I18nUtils() {
    }

    /** True when the game serves its players from the US region of SdkConfig.serverRegion. */
    public static boolean isAmerica() {
        IGameSdkConfigService config = ModuleManager.INSTANCE.getService(IGameSdkConfigService.class);
        return config != null && config.getSdkConfig() != null
                && config.getSdkConfig().getServerRegion() == REGION_USA_EAST;
    }
}
