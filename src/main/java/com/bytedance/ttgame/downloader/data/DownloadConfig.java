/*
 * Describes one download through chained setters that each return this, and turns the settings
 * into JSON with toJson and toJsonStr. The listener is kept only on the Java object and never
 * appears in the JSON.
 */
package com.bytedance.ttgame.downloader.data;

import com.bytedance.ttgame.downloader.listener.IDownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file: url saved as savePath/fileName (an empty savePath means the app's download folder),
 * checked against md5 when it is given. throttleNetSpeed is in KB/s, 0 for no limit.
 */
public class DownloadConfig {
    private String url;
    private String md5;
    private String savePath;
    private String fileName;
    private boolean onlyWifi;
    private int throttleNetSpeed;
    private boolean showNotification;
    private String notificationName;
    /**
     * This field is left out of toJson; callers read it back through getDownloadListener.
     */
    private IDownloadListener downloadListener;

    public DownloadConfig setUrl(String url) { this.url = url; return this; }

    public DownloadConfig setMd5(String md5) { this.md5 = md5; return this; }

    public DownloadConfig setSavePath(String savePath) { this.savePath = savePath; return this; }

    public DownloadConfig setFileName(String fileName) { this.fileName = fileName; return this; }

    public DownloadConfig setOnlyWifi(boolean onlyWifi) { this.onlyWifi = onlyWifi; return this; }

    public DownloadConfig setThrottleNetSpeed(int kbPerSecond) { this.throttleNetSpeed = kbPerSecond; return this; }

    public DownloadConfig setShowNotification(boolean show) { this.showNotification = show; return this; }

    public DownloadConfig setNotificationName(String name) { this.notificationName = name; return this; }

    public DownloadConfig setDownloadListener(IDownloadListener listener) { this.downloadListener = listener; return this; }

    public String getUrl() { return url; }

    public String getMd5() { return md5; }

    public String getSavePath() { return savePath; }

    public String getFileName() { return fileName; }

    public IDownloadListener getDownloadListener() { return downloadListener; }

    /**
     * A null string becomes "", so every key is always present; for example, a config with only
     * its url set to "a" gives url "a", md5 "", savePath "", fileName "", onlyWifi false,
     * throttleNetSpeed 0, showNotification false and notificationName "".
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("url", url == null ? "" : url)
                .put("md5", md5 == null ? "" : md5)
                .put("savePath", savePath == null ? "" : savePath)
                .put("fileName", fileName == null ? "" : fileName)
                .put("onlyWifi", onlyWifi)
                .put("throttleNetSpeed", throttleNetSpeed)
                .put("showNotification", showNotification)
                .put("notificationName", notificationName == null ? "" : notificationName);
    }

    /**
     * If building the JSON throws JSONException, this returns "{}" instead of throwing.
     */
    public String toJsonStr() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
