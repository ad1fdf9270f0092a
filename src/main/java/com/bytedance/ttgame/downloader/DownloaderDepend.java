package com.bytedance.ttgame.downloader;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the game hands to {@link Downloader#init}: its context, identity and the engine settings
 * (a JSON string), and where the engine's events go.
 */
public interface DownloaderDepend {
    Context getContext();

    boolean needInitTTNet();

    String getAppId();

    String getAppChannel();

    String getDeviceId();

    int getServerRegion();

    String getDownloadSetting();

    void reportEvent(String eventName, JSONObject jsonObject);
}
