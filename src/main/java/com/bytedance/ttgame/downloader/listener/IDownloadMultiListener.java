/*
 * Callbacks for a multi task as a whole, each passed its DownloadMultiInfo; unlike
 * IDownloadListener, there is no prepare callback.
 */
package com.bytedance.ttgame.downloader.listener;

import com.bytedance.ttgame.downloader.data.DownloadMultiInfo;

/** Called on the main looper. */
public interface IDownloadMultiListener {
    void OnMultiStart(DownloadMultiInfo info);

    void OnMultiProgress(DownloadMultiInfo info);

    void OnMultiPause(DownloadMultiInfo info);

    void OnMultiSuccess(DownloadMultiInfo info);

    void OnMultiFail(DownloadMultiInfo info);

    void OnMultiCancel(DownloadMultiInfo info);
}
