package com.bytedance.ttgame.tgrpdownloader;

import java.util.List;

public interface TGRPGlobalDownloadListener {
    void onAddToDownloadQueue(List<ResInfo> addResList);

    void onProgress(long progressNow, long progressMax);

    /** The resources finished since the queue was last empty. */
    void onDownloadQueueEmpty(List<ResInfo> completeList, List<ResInfo> failedList, int errorCode, String errorMsg);

    void onAllResDownloadSuccess();
}
