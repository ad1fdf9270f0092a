package com.bytedance.ttgame.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when a download is prepared, so the process counts as running a service while the
 * native engine works.
 */
public class DownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
