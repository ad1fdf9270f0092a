package com.bytedance.ttgame.sdk.module.core.internal;

import android.net.Uri;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;

/** Hosts of the game's account server, taken from SdkConfig. */
public final class ChannelConstants {
    /** Base URL of the account server; set from SdkConfig.accountServerUrl at the SDK's start. */
    public static String BSDK_SERVER_URL;

    private ChannelConstants() {
    }

    private static String accountServerUrl() {
        IGameSdkConfigService config = ModuleManager.INSTANCE.getService(IGameSdkConfigService.class);
        SdkConfig sdkConfig = config == null ? null : config.getSdkConfig();
        return sdkConfig != null && sdkConfig.accountServerUrl != null ? sdkConfig.accountServerUrl : BSDK_SERVER_URL;
    }

    /** Scheme and authority of the account server, e.g. "http://127.0.0.1:PORT". */
    public static String getHostToPassport() {
        String url = accountServerUrl();
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /** The host name whose requests carry the account token. */
    public static String getTokenHosts() {
        String url = accountServerUrl();
        return url == null ? null : Uri.parse(url).getHost();
    }
}
