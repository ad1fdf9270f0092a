package com.bytedance.ttgame.tgrpdownloader;

import android.content.Context;

/** The public way to a TGRPDownloader: one resource package, kept under parentPath/subPath. */
public final class TGRPDownloaderFactory {
    static {
        System.loadLibrary("downloader_jni");
    }

    private TGRPDownloaderFactory() {
    }

    public static TGRPDownloader obtain(Context context, String key, String parentPath, String subPath) {
        return TGRPDownloader.obtain(context, key, parentPath, subPath);
    }

    public static void delete(TGRPDownloader downloader) {
        downloader.deleteNativeTGRPDownloader();
    }
}
