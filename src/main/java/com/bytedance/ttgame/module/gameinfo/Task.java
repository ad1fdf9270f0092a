/*
 * At boot, writes the game's name, version name, version code, app id, channel and server region
 * into REPO, where other modules can read them through the cache service. Each boot overwrites the
 * earlier values. Nothing is stored unless ICacheService is registered before doInit runs.
 */
package com.bytedance.ttgame.module.gameinfo;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.boot_manager.BootTask;
import com.bytedance.ttgame.library.boot_manager.SubModuleContext;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil;

/** Keeps what identifies the game in the cache repo REPO. */
public class Task extends BootTask {
    public static final String REPO = "gsdk_game_info";

    public Task(SubModuleContext context) {
        super(context);
    }

    @Override
    public void doInit() {
        ICacheService cache = ModuleManager.INSTANCE.getService(ICacheService.class);
        if (cache == null) {
            return;
        }
        Context app = context.getAppContext();
        SdkConfig config = context.getSdkConfig();
        cache.putString(REPO, "app_name", AppInfoUtil.getAppName(app));
        cache.putString(REPO, "app_version", AppInfoUtil.getAppVersionName(app));
        cache.putInt(REPO, "app_version_code", AppInfoUtil.getAppVersionCode(app));
        cache.putString(REPO, "app_id", config.appId);
        cache.putString(REPO, "channel", config.channel);
        cache.putInt(REPO, "server_region", config.serverRegion);
    }
}
