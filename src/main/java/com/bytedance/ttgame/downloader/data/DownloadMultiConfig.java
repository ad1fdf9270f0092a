/*
 * Collects one DownloadConfig per file, in the order added, along with task-wide notification
 * settings and the two listeners.
 */
package com.bytedance.ttgame.downloader.data;

import com.bytedance.ttgame.downloader.listener.IDownloadListener;
import com.bytedance.ttgame.downloader.listener.IDownloadMultiListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Several files run as one task. downloadListener hears every subtask that has no listener of its
 * own; downloadMultiListener hears the task as a whole.
 */
public class DownloadMultiConfig {
    /**
     * Final but mutable: addConfig appends and keeps duplicates, and getConfigList returns this
     * same list, so changes made through it change the config.
     */
    private final List<DownloadConfig> configList = new ArrayList<>();
    private boolean showNotification;
    /**
     * Defaults to "" rather than null.
     */
    private String notificationName = "";
    private IDownloadListener downloadListener;
    private IDownloadMultiListener downloadMultiListener;

    public DownloadMultiConfig addConfig(DownloadConfig config) { configList.add(config); return this; }

    public DownloadMultiConfig setShowNotification(boolean show) { this.showNotification = show; return this; }

    public DownloadMultiConfig setNotificationName(String name) { this.notificationName = name; return this; }

    public DownloadMultiConfig setDownloadListener(IDownloadListener listener) { this.downloadListener = listener; return this; }

    public DownloadMultiConfig setDownloadMultiListener(IDownloadMultiListener listener) { this.downloadMultiListener = listener; return this; }

    public List<DownloadConfig> getConfigList() { return configList; }

    public boolean isShowNotification() { return showNotification; }

    public String getNotificationName() { return notificationName; }

    public IDownloadListener getDownloadListener() { return downloadListener; }

    public IDownloadMultiListener getDownloadMultiListener() { return downloadMultiListener; }
}
