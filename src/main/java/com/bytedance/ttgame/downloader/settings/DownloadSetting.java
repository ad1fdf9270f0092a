/*
 * Holds one eagerly created DownloadSetting that getInstance always returns.
 */
package com.bytedance.ttgame.downloader.settings;

public class DownloadSetting {
    private static final DownloadSetting INSTANCE = new DownloadSetting();

    public static DownloadSetting getInstance() {
        return INSTANCE;
    }
}
