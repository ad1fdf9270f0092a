/*
 * Shows a task's state as a system notification. Start and progress post an ongoing download icon,
 * while pause, success and fail post a fixed icon that the user can dismiss. Cancel removes the
 * notification. Every post uses the task id given at construction, so each update replaces the
 * previous one.
 */
package com.bytedance.ttgame.downloader.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.bytedance.ttgame.downloader.data.NotificationInfo;

/** One progress notification per task, with the task id as notification id. */
public class NotificationListener {
    private static final String CHANNEL_ID = "gsdk_downloader";
    private final Context mContext;
    /**
     * The same id is used for every notify and for cancel, so a task never has more than one
     * notification.
     */
    private final int mId;

    public NotificationListener(Context context, int id) {
        mContext = context;
        mId = id;
    }

    public void OnStart(NotificationInfo info) {
        show(info, android.R.drawable.stat_sys_download, true);
    }

    public void OnProgress(NotificationInfo info) {
        show(info, android.R.drawable.stat_sys_download, true);
    }

    public void OnPause(NotificationInfo info) {
        show(info, android.R.drawable.ic_media_pause, false);
    }

    public void OnSuccess(NotificationInfo info) {
        show(info, android.R.drawable.stat_sys_download_done, false);
    }

    public void OnFail(NotificationInfo info) {
        show(info, android.R.drawable.stat_notify_error, false);
    }

    public void OnCancel(NotificationInfo info) {
        NotificationManager nm = manager();
        if (nm != null) {
            nm.cancel(mId);
        }
    }

    private NotificationManager manager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void show(NotificationInfo info, int icon, boolean ongoing) {
        NotificationManager nm = manager();
        // When there is no notification manager or no info, nothing is shown.
        if (nm == null || info == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created again on each call, which has no effect once it exists; low
            // importance means updates make no sound.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // The title falls back to the file name when notificationName is null or empty.
        String title = info.notificationName != null && !info.notificationName.isEmpty()
                ? info.notificationName : info.fileName;
        // The percent uses long arithmetic before the cast, e.g. 512 of 2048 bytes gives 25; a
        // total of 0 or less gives 0 and avoids dividing by zero.
        int percent = info.totalBytes > 0 ? (int) (info.curBytes * 100 / info.totalBytes) : 0;
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(percent + "%")
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent, ongoing && info.totalBytes <= 0);
        try {
            nm.notify(mId, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted: the download goes on without a notification.
        }
    }
}
