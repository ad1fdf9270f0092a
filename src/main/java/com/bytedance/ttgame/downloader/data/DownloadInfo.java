/*
 * Builds a task record from JSON: the String form parses the text, and the JSONObject form copies
 * each field, defaulting a missing key to 0, false or "". The setters let the status, byte counts,
 * speed and id be changed after parsing.
 */
package com.bytedance.ttgame.downloader.data;

import org.json.JSONObject;

/**
 * A task as the engine sees it. status: 0 created, 1 prepare, 2 start, 3 waiting for Wi-Fi,
 * 4 progress, -1 fail, -2 pause, -3 success, -4 cancel. transientSpeed is in bytes per second.
 */
public class DownloadInfo {
    private int id;
    private String url;
    private String md5;
    private String savePath;
    private String fileName;
    private int status;
    private long curBytes;
    private long totalBytes;
    private int transientSpeed;
    private boolean showNotification;
    private String notificationName;
    private int errorCode;
    private String errorMsg;

    /** Returns null for null or malformed JSON (the engine answers null for an unknown id). */
    public static DownloadInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (Throwable t) {
            // Any Throwable, including the JSONException from malformed text, ends in null instead
            // of an exception.
            return null;
        }
    }

    /**
     * Package-private so that DownloadMultiInfo can reuse it for each subtask. For example,
     * {"id":7,"status":-3} gives id 7, status -3 (success), url "" and curBytes 0.
     */
    static DownloadInfo fromJson(JSONObject o) {
        DownloadInfo info = new DownloadInfo();
        info.id = o.optInt("id");
        info.url = o.optString("url");
        info.md5 = o.optString("md5");
        info.savePath = o.optString("savePath");
        info.fileName = o.optString("fileName");
        info.status = o.optInt("status");
        info.curBytes = o.optLong("curBytes");
        info.totalBytes = o.optLong("totalBytes");
        // The speed comes from the key "speed", not "transientSpeed".
        info.transientSpeed = o.optInt("speed");
        info.showNotification = o.optBoolean("showNotification");
        info.notificationName = o.optString("notificationName");
        info.errorCode = o.optInt("errorCode");
        info.errorMsg = o.optString("errorMsg");
        return info;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getUrl() { return url; }

    public String getMd5() { return md5; }

    public String getSavePath() { return savePath; }

    public String getFileName() { return fileName; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public long getCurBytes() { return curBytes; }

    public void setCurBytes(long curBytes) { this.curBytes = curBytes; }

    public long getTotalBytes() { return totalBytes; }

    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    public int getTransientSpeed() { return transientSpeed; }

    public void setTransientSpeed(int speed) { this.transientSpeed = speed; }

    public boolean isShowNotification() { return showNotification; }

    public String getNotificationName() { return notificationName; }

    public int getErrorCode() { return errorCode; }

    public String getErrorMsg() { return errorMsg; }
}
