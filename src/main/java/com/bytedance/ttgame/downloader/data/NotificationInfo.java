/*
 * Plain fields that NotificationListener reads to title a download notification and fill its
 * progress.
 */
package com.bytedance.ttgame.downloader.data;

public class NotificationInfo {
    public String fileName;
    public int bizType;
    public String notificationName;
    public int status;
    public long curBytes;
    public long totalBytes;
}
