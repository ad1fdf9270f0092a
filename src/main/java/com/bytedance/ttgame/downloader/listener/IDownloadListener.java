/*
 * One callback per task state, each passed the task's DownloadInfo; its status field holds the
 * matching state code.
 */
package com.bytedance.ttgame.downloader.listener;

import com.bytedance.ttgame.downloader.data.DownloadInfo;

/** Called on the main looper. */
public interface IDownloadListener {
    void OnPrepare(DownloadInfo info);

    void OnStart(DownloadInfo info);

    void OnProgress(DownloadInfo info);

    void OnPause(DownloadInfo info);

    void OnSuccess(DownloadInfo info);

    void OnFail(DownloadInfo info);

    void OnCancel(DownloadInfo info);
}
