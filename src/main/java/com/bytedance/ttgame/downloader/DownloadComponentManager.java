/*
 * Hands out one shared handler that starts DownloadService; any Throwable from startService is
 * caught and logged as a warning, so a refused start never reaches the caller.
 */
package com.bytedance.ttgame.downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadComponentManager {

    public interface DownloadServiceHandler {
        void startService(Context context);
    }

    /**
     * Static and final, so every call to getDownloadServiceHandler returns this same lambda.
     */
    private static final DownloadServiceHandler sServiceHandler = context -> {
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (Throwable t) {
            // Android 8+ refuses background starts; the download goes on without the service.
            Log.w("Downloader", "download service not started: " + t);
        }
    };

    public static DownloadServiceHandler getDownloadServiceHandler() {
        return sServiceHandler;
    }
}
