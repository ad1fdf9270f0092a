package com.bytedance.ttgame.tgrpdownloader;

public interface TGRPResInfoDownloadListener {
    int ERROR_NETWORK = 5;
    /** The file does not match its size or digest. */
    int ERROR_DIGEST = 6;
    int ERROR_PAUSED = 7;
    /** setOnlyWifi is on and the device is not on wifi. */
    int ERROR_NOT_WIFI = 8;

    void onResDownloadStart(ResInfo resInfo);

    void onResDownloadPause(ResInfo resInfo);

    void onResDownloadSuccess(ResInfo resInfo);

    void onResDownloadFail(ResInfo resInfo, int errorCode, String errorMsg);

    void onResDownloadProgress(ResInfo resInfo, long progressNow, long progressMax);
}
