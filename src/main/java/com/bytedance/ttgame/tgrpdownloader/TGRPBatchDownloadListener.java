package com.bytedance.ttgame.tgrpdownloader;

import java.util.List;

public interface TGRPBatchDownloadListener {
    void onBatchStart(List<ResInfo> resList);

    void onBatchProgress(long progressNow, long progressMax);

    /** failedList also holds the paused resources; errorCode is the last failure's, 0 if none. */
    void onBatchEnd(List<ResInfo> completeList, List<ResInfo> failedList, int errorCode, String errorMsg);
}
