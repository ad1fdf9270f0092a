/*
 * Parses multi-task JSON: the task-wide sums are read at the top level, and each element of the
 * "tasks" array becomes a DownloadInfo through DownloadInfo.fromJson(JSONObject). A missing key
 * defaults to 0, false or "", and null or malformed input gives null.
 */
package com.bytedance.ttgame.downloader.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A multi task: its sums over the subtasks, and each subtask's DownloadInfo. */
public class DownloadMultiInfo {
    private int id;
    private int status;
    private long curBytes;
    private long totalBytes;
    private int transientSpeed;
    private boolean showNotification;
    private String notificationName;
    /**
     * Filled only by fromJson; the getter returns this same list.
     */
    private final List<DownloadInfo> downloadInfoList = new ArrayList<>();

    public static DownloadMultiInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            DownloadMultiInfo info = new DownloadMultiInfo();
            info.id = o.optInt("id");
            info.status = o.optInt("status");
            info.curBytes = o.optLong("curBytes");
            info.totalBytes = o.optLong("totalBytes");
            info.transientSpeed = o.optInt("speed");
            info.showNotification = o.optBoolean("showNotification");
            info.notificationName = o.optString("notificationName");
            // If "tasks" is missing or is not an array, optJSONArray returns null, the loop does
            // not run, and the list stays empty.
            JSONArray tasks = o.optJSONArray("tasks");
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                // getJSONObject throws when an element is not an object, and that throw makes the
                // whole parse return null. For example, {"id":3,"tasks":[{"id":4},{"id":5}]} gives
                // id 3 with two subtasks, ids 4 and 5.
                info.downloadInfoList.add(DownloadInfo.fromJson(tasks.getJSONObject(i)));
            }
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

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

    public List<DownloadInfo> getDownloadInfoList() { return downloadInfoList; }
}
