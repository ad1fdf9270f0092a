/*
 * Java front end to a native download engine loaded from the downloader_jni library.
 * init(DownloaderDepend) must run before getInstance(); the constructor collects app, device and
 * storage details, hands them to the engine through globalInit and registers a connectivity
 * receiver. The public methods turn configs into JSON, call the native methods and store listeners
 * under the task id that is computed or returned. The private status methods, which nothing in
 * this class calls, cache a DownloadInfo or DownloadMultiInfo per id and post listener and
 * notification callbacks to the main thread. The maps below are keyed by task id, and entries are
 * dropped on success or cancel.
 */
package com.bytedance.ttgame.downloader;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ttgame.downloader.NetworkStatus.NetworkStatusReceiver;
import com.bytedance.ttgame.downloader.NetworkStatus.NetworkStatusUtils;
import com.bytedance.ttgame.downloader.data.DownloadConfig;
import com.bytedance.ttgame.downloader.data.DownloadInfo;
import com.bytedance.ttgame.downloader.data.DownloadMultiConfig;
import com.bytedance.ttgame.downloader.data.DownloadMultiInfo;
import com.bytedance.ttgame.downloader.data.NotificationInfo;
import com.bytedance.ttgame.downloader.listener.IDownloadListener;
import com.bytedance.ttgame.downloader.listener.IDownloadMultiListener;
import com.bytedance.ttgame.downloader.notification.NotificationListener;
import com.bytedance.ttgame.downloader.ttnet.TTNetInitHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance, reached through init and getInstance; all per-task state lives in the
 * instance maps below.
 */
public class Downloader {

    private final static String TAG = "Downloader";

    /**
     * Created lazily by the first status dispatch and bound to the main looper, so every listener
     * and notification callback runs on the main thread.
     */
    Handler mainHandler;
    /**
     * Volatile so that the double-checked locking in init and getInstance never hands out a
     * reference to a half-built instance.
     */
    private static volatile Downloader sInstance;
    /**
     * Supplies the configuration read once in the constructor and receives the events forwarded by
     * reportEvent.
     */
    private final DownloaderDepend mDepend;
    /**
     * The application context, so the singleton does not hold on to the caller's possibly
     * short-lived context.
     */
    private final Context mContext;

    /**
     * Holds single-task listeners and also multi-task listeners of type IDownloadListener, because
     * both kinds of id share this map; notifyDownloadStatus falls back from a child id to its
     * parent id here.
     */
    private ConcurrentHashMap<Integer, IDownloadListener> mAllListeners = new ConcurrentHashMap<>();
    /**
     * Multi-task listeners keyed only by the multi-task id; lookups here never fall back to
     * another id.
     */
    private ConcurrentHashMap<Integer, IDownloadMultiListener> mAllMultiListeners = new ConcurrentHashMap<>();

    // download task id -> multi task id
    private ConcurrentHashMap<Integer, Integer> mMultiTaskIdMap = new ConcurrentHashMap<>();
    /**
     * Multi-task id to the child ids not yet cancelled; when the last child is cancelled, the
     * parent's entry in mAllListeners is removed.
     */
    private ConcurrentHashMap<Integer, Set<Integer>> mTaskIdsMap = new ConcurrentHashMap<>();


    /**
     * One NotificationInfo per id, shared by single and multi tasks; it is created on the first
     * notified status and removed on success or cancel.
     */
    private ConcurrentHashMap<Integer, NotificationInfo> mNotificationInfoMap = new ConcurrentHashMap<>();
    /**
     * Cached DownloadInfo per task, filled from engine JSON on the first status; success and
     * cancel remove it, while fail and pause keep it for later updates.
     */
    private ConcurrentHashMap<Integer, DownloadInfo> mDownloadInfoMap = new ConcurrentHashMap<>();
    /**
     * Same lifecycle as mDownloadInfoMap, but for multi-task info.
     */
    private ConcurrentHashMap<Integer, DownloadMultiInfo> mMultiInfoMap = new ConcurrentHashMap<>();

    /**
     * NotificationListener per id, created on demand; no code in this class removes entries, so a
     * restarted id reuses its listener.
     */
    private HashMap<Integer, NotificationListener> mNotificationListenerMap = new HashMap<>();


    /**
     * The order matters: the optional network init runs first, and the native library must be
     * loaded before initDownloader, because that method calls the native globalInit.
     */
    private Downloader(DownloaderDepend depend) {
        mDepend = depend;
        mContext = mDepend.getContext().getApplicationContext();

        if (mDepend.needInitTTNet()) {
            TTNetInitHelper.initTTNet(mContext);
        }
        // Without this load, every native method in this class would fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("downloader_jni");
        initDownloader(mContext, mDepend.getAppId(),
                mDepend.getAppChannel(),
                mDepend.getDeviceId(),
                mDepend.getDownloadSetting(),
                mDepend.getServerRegion());
    }

    /**
     * A null depend is rejected at once; once an instance exists, later calls return quietly and
     * their depend is ignored.
     */
    public static void init(DownloaderDepend depend) {
        if (depend == null) {
            throw new NullPointerException();
        }
        if (sInstance == null) {
            synchronized (Downloader.class) {
                if (sInstance == null) {
                    sInstance = new Downloader(depend);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until init has completed; the second null check under the lock
     * covers an init that finished on another thread.
     */
    public static Downloader getInstance() {
        if (sInstance == null) {
            synchronized (Downloader.class) {
                if (sInstance == null) {
                    throw new IllegalStateException("init not called!");
                }
            }
        }
        return sInstance;
    }

    /**
     * Checks without the lock first, and only synchronizes when the instance still looks unset.
     */
    public static boolean isInitialized() {
        if (sInstance != null) {
            return true;
        }
        synchronized (Downloader.class) {
            return null != sInstance;
        }
    }

    /**
     * Builds a DownloaderDepend from a JSON string; missing keys default to false, empty string or
     * 0. Malformed JSON prints a stack trace and leaves the singleton uninitialized.
     */
    private static void unityInitInstance(Context context, String jsonStr) {
        Log.d("-=-=-", jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            boolean needInitTTNet = json.optBoolean("needInitTTNet", false);
            String appId = json.optString("appId", "");
            String appChannel = json.optString("appChannel", "");
            String deviceId = json.optString("deviceId", "");
            int serverRegion = json.optInt("serverRegion", 0);
            String downloadSetting = json.optString("downloadSetting", "");
            // The anonymous depend captures the parsed values as effectively final locals, so
            // later changes to the JSON have no effect.
            init(new DownloaderDepend() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public boolean needInitTTNet() {
                    return needInitTTNet;
                }

                @Override
                public String getAppId() {
                    return appId;
                }

                @Override
                public String getAppChannel() {
                    return appChannel;
                }

                @Override
                public String getDeviceId() {
                    return deviceId;
                }

                @Override
                public int getServerRegion() {
                    return serverRegion;
                }

                @Override
                public String getDownloadSetting() {
                    return downloadSetting;
                }

                // Intentionally empty, so events forwarded through reportEvent are dropped for
                // instances created this way.
                @Override
                public void reportEvent(String eventName, JSONObject jsonObject) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers app version, cache and download directories and device fields, passes them to
     * globalInit, then registers for connectivity broadcasts.
     */
    private void initDownloader(Context context, String appId,
                                String appChannel,
                                String deviceId,
                                String downloadSetting,
                                int serverRegion) {
        String packageName = context.getPackageName();
        // Stays empty when the package lookup fails, so globalInit still receives a non-null
        // version.
        String appVersion = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0);
            // The integer versionCode is sent as a string, for example 42 becomes "42".
            int versionCode = packageInfo.versionCode;
            appVersion = String.valueOf(versionCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        //data/data/cacheDir
        File cacheDir = context.getCacheDir();
        String cacheDirPath = cacheDir.getPath();
        String downloadDirPath = "";
        //sdcard/Android/data/packageName/files/download
        File dir = context.getExternalFilesDir("download");
        // getExternalFilesDir returns null when external storage is unavailable; the fallback
        // builds the same per-app path by hand under the storage root.
        if (dir != null) {
            downloadDirPath = dir.getPath();
        } else {
            File sdCard = Environment.getExternalStorageDirectory();
            downloadDirPath = sdCard.getAbsolutePath() + "/Android/data/"
                    + mContext.getPackageName() + "/files/download";
        }
        String deviceBrand = Build.BRAND;
        String deviceModel = Build.MODEL;
        int apiVersion = Build.VERSION.SDK_INT;
        // Called with the package name again and the download directory chosen above; its int
        // result is not read here.
        globalInit(appId, context.getPackageName(),
                appVersion,
                appChannel,
                deviceId,
                cacheDirPath,
                downloadDirPath,
                downloadSetting,
                serverRegion,
                deviceBrand,
                deviceModel,
                apiVersion);
        // Runs last, after the engine has received its settings.
        registerNetworkStatusReceiver(context);
    }

    private void registerNetworkStatusReceiver(Context context) {
        // Listens for the platform's connectivity-change broadcast.
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new NetworkStatusReceiver(), networkFilter);
    }


    /**
     * Returns -1 for a null config and otherwise whatever the native download returns. The
     * listener is stored before the task starts, under an id computed from url, md5, savePath and
     * fileName, so early status callbacks can already find it; an engine id that differs would
     * leave it unmatched.
     */
    public int download(DownloadConfig config) {
        if (config == null) {
            return -1;
        }
        if (config.getDownloadListener() != null) {
            int downloadId = getDownloadId(config.getUrl(),
                    config.getMd5(),
                    config.getSavePath(),
                    config.getFileName());
            mAllListeners.put(downloadId, config.getDownloadListener());
        }
        return download(config.toJsonStr());
    }

    /**
     * Returns -1 for a null config, an empty config list or a failure while building the JSON. The
     * id comes from getMultiDownloadId first, so both listeners are in place before downloadMulti
     * starts the children.
     */
    public int downloadMulti(DownloadMultiConfig config) {
        if (config == null) {
            return -1;
        }
        List<DownloadConfig> downloadConfigList = config.getConfigList();
        if (downloadConfigList.isEmpty()) {
            return -1;
        }
        int multiDownloadId = getMultiDownloadId(config);
        IDownloadListener downloadListener = config.getDownloadListener();
        if (downloadListener != null) {
            mAllListeners.put(multiDownloadId, downloadListener);
        }
        IDownloadMultiListener multiDownloadListener = config.getDownloadMultiListener();
        if (multiDownloadListener != null) {
            mAllMultiListeners.put(multiDownloadId, multiDownloadListener);
        }
        try {
            // The list is turned into JSON a second time here; getMultiDownloadId already did this
            // once for the same configs.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < downloadConfigList.size(); i++) {
                jsonArray.put(downloadConfigList.get(i).toJson());
            }
            return downloadMulti(jsonArray.toString(), config.isShowNotification(),
                    config.getNotificationName());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * The id depends only on the JSON array of child configs; the notification flag and name are
     * not part of it. An empty list gives -1, and a null config is not checked.
     */
    public int getMultiDownloadId(DownloadMultiConfig config) {
        List<DownloadConfig> downloadConfigList = config.getConfigList();
        if (downloadConfigList.isEmpty()) {
            return -1;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < downloadConfigList.size(); i++) {
                jsonArray.put(downloadConfigList.get(i).toJson());
            }
            return getMultiDownloadId(jsonArray.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike download, the listener is stored under the id that the native create returns, not
     * under one computed in advance.
     */
    public int create(DownloadConfig config) {
        if (config == null) {
            return -1;
        }
        int downloadId = create(config.toJsonStr());
        IDownloadListener downloadListener = config.getDownloadListener();
        if (downloadListener != null) {
            mAllListeners.put(downloadId, downloadListener);
        }
        return downloadId;
    }

    /**
     * Returns -1 for a null config, an empty list or a failure while building the JSON; both
     * listener kinds are stored under the id that createMulti returns.
     */
    public int create(DownloadMultiConfig config) {
        if (config == null) {
            return -1;
        }
        List<DownloadConfig> downloadConfigList = config.getConfigList();
        if (downloadConfigList.isEmpty()) {
            return -1;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < downloadConfigList.size(); i++) {
                jsonArray.put(downloadConfigList.get(i).toJson());
            }
            int multiDownloadId = createMulti(jsonArray.toString(), config.isShowNotification(),
                    config.getNotificationName());
            IDownloadListener downloadListener = config.getDownloadListener();
            if (downloadListener != null) {
                mAllListeners.put(multiDownloadId, downloadListener);
            }
            IDownloadMultiListener multiDownloadListener = config.getDownloadMultiListener();
            if (multiDownloadListener != null) {
                mAllMultiListeners.put(multiDownloadId, multiDownloadListener);
            }
            return multiDownloadId;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * Replaces any listener already stored for that id; multi-task ids share this map, so a multi
     * id works here as well.
     */
    public void registerDownloadListener(int downloadId, IDownloadListener listener) {
        mAllListeners.put(downloadId, listener);
    }

    public void unRegisterDownloadListener(int downloadId) {
        mAllListeners.remove(downloadId);
    }

    /**
     * Single-task ids are never looked up in this map, so only multi-task ids matter here.
     */
    public void registerDownloadMultiListener(int downloadId, IDownloadMultiListener listener) {
        mAllMultiListeners.put(downloadId, listener);
    }

    public void unRegisterDownloadMultiListener(int downloadId) {
        mAllMultiListeners.remove(downloadId);
    }


    /**
     * Parses fresh JSON from the engine on each call and bypasses the cache used for status
     * callbacks.
     */
    public DownloadInfo getDownloadInfo(int downloadId) {
        return DownloadInfo.fromJson(getDownloadInfoJson(downloadId));
    }

    public DownloadMultiInfo getDownloadMultiInfo(int downloadId) {
        return DownloadMultiInfo.fromJson(getDownloadMultiInfoJson(downloadId));
    }

    /**
     * Forwards to the three-argument native overload with 0 as its last argument.
     */
    public void setThrottleNetSpeed(int downloadId, int limitSpeed) {
        setThrottleNetSpeed(downloadId, limitSpeed, 0);
    }

    /**
     * Returns the same char type that notifyNetworkChange takes; nothing in this class calls it.
     */
    private char getNetworkType() {
        return NetworkStatusUtils.getNetworkType(mContext);
    }

    /**
     * Device-wide bytes received since boot, as reported by TrafficStats; the value is not
     * specific to this app.
     */
    private long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Turns the event payload string into a JSONObject; invalid JSON or an exception in the depend
     * is printed and swallowed.
     */
    private void reportEvent(String eventName, String eventData) {
        try {
            JSONObject jsonObject = new JSONObject(eventData);
            mDepend.reportEvent(eventName, jsonObject);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Updates the cached info in place with the latest counters before dispatch. Because the same
     * object is posted to the main thread, a listener may read counters from a later update.
     */
    private void notifyDownloadStatusFromNative(int taskId,
                                                final int status,
                                                long curBytes,
                                                int speed,
                                                long totalBytes) {
        DownloadInfo downloadInfo = getDownloadInfo(taskId, status);
        downloadInfo.setTransientSpeed(speed);
        downloadInfo.setCurBytes(curBytes);
        downloadInfo.setTotalBytes(totalBytes);
        notifyDownloadStatus(taskId, status, downloadInfo);

    }

    /**
     * Takes the listener for the task itself, and failing that the one stored under its parent
     * multi id. For example, if child 12 maps to multi 7 and has no own listener, the listener at
     * 7 gets child 12's events. It returns early when there is neither a listener nor a
     * notification.
     */
    private void notifyDownloadStatus(int taskId,
                                      final int status,
                                      final DownloadInfo downloadInfo) {
        Integer multiTaskId = null;
        IDownloadListener listener = mAllListeners.get(taskId);
        if (listener == null) {
            multiTaskId = mMultiTaskIdMap.get(taskId);
            if (multiTaskId != null) {
                listener = mAllListeners.get(multiTaskId);
            }
        }
        // A null info counts as no notification; only the listener, if any, is then called.
        boolean showNotification = false;
        if (downloadInfo != null) {
            showNotification = downloadInfo.isShowNotification();
        }
        if (listener == null && !showNotification) {
            return;
        }
        NotificationInfo notificationInfo = null;
        NotificationListener notificationListener = null;
        // Notification state is keyed by the child task id, so each child of a multi task gets its
        // own notification.
        if (showNotification) {
            notificationInfo = convertNotificationInfo(taskId, downloadInfo);
            notificationListener = mNotificationListenerMap.get(taskId);
            if (notificationListener == null) {
                notificationListener = new NotificationListener(mContext, taskId);
                mNotificationListenerMap.put(taskId, notificationListener);
            }
        }
        // Copies into effectively final locals so the posted lambda can capture them.
        IDownloadListener finalListener = listener;
        Integer finalMultiTaskId = multiTaskId;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        NotificationListener finalNotificationListener = notificationListener;
        NotificationInfo finalNotificationInfo = notificationInfo;
        // Which listener and notification to use is decided on the calling thread; only the
        // callbacks run on the main thread.
        mainHandler.post(() -> {
            switch (status) {
                // Prepare calls only the task listener, then starts the download service; the
                // notification listener first hears of the task at start.
                case 1: // prepare
                    if (finalListener != null) {
                        finalListener.OnPrepare(downloadInfo);
                    }
                    DownloadComponentManager.getDownloadServiceHandler().startService(mContext);
                    break;
                case 2: // start
                    if (finalListener != null) {
                        finalListener.OnStart(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnStart(finalNotificationInfo);
                    }
                    break;
                case 4: // progress
                    if (finalListener != null) {
                        finalListener.OnProgress(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnProgress(finalNotificationInfo);
                    }

                    break;
                case -2: // pause
                    if (finalListener != null) {
                        finalListener.OnPause(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnPause(finalNotificationInfo);
                    }
                    break;
                // The caches are cleared so that the next status for this id rebuilds its info
                // from fresh engine JSON.
                case -3: // success
                    if (finalListener != null) {
                        finalListener.OnSuccess(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnSuccess(finalNotificationInfo);
                    }
                    mDownloadInfoMap.remove(taskId);
                    mNotificationInfoMap.remove(taskId);
                    break;
                // Fail leaves the cached info and notification state in place, so a restart reuses
                // them.
                case -1: // fail
                    if (finalListener != null) {
                        finalListener.OnFail(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnFail(finalNotificationInfo);
                    }
                    break;
                // Example: multi 7 has children {12, 13}. Cancelling 12 leaves {13}, so listener 7
                // stays; cancelling 13 empties the set and removes listener 7. mMultiTaskIdMap
                // keeps its entries.
                case -4: // cancel
                    if (finalMultiTaskId != null) {
                        Set<Integer> taskIds = mTaskIdsMap.get(finalMultiTaskId);
                        if (taskIds != null) {
                            taskIds.remove(taskId);
                            if (taskIds.isEmpty()) {
                                mAllListeners.remove(finalMultiTaskId);
                            }
                        }
                    }
                    // The listener is removed before OnCancel is called, but the captured
                    // finalListener still receives this last callback.
                    mAllListeners.remove(taskId);
                    if (finalListener != null) {
                        finalListener.OnCancel(downloadInfo);
                    }
                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnCancel(finalNotificationInfo);
                    }
                    mDownloadInfoMap.remove(taskId);
                    mNotificationInfoMap.remove(taskId);
                    break;
                default:
            }
        });
    }

    /**
     * The first call creates the entry with file name, bizType 0 and notification name; later
     * calls only refresh status and byte counts on the same object.
     */
    private NotificationInfo convertNotificationInfo(int downloadId, DownloadInfo downloadInfo) {
        NotificationInfo notificationInfo = mNotificationInfoMap.get(downloadId);
        if (notificationInfo == null) {
            notificationInfo = new NotificationInfo();
            notificationInfo.fileName = downloadInfo.getFileName();
            notificationInfo.bizType = 0;
            notificationInfo.notificationName = downloadInfo.getNotificationName();
            mNotificationInfoMap.put(downloadId, notificationInfo);
        }
        notificationInfo.status = downloadInfo.getStatus();
        notificationInfo.curBytes = downloadInfo.getCurBytes();
        notificationInfo.totalBytes = downloadInfo.getTotalBytes();
        return notificationInfo;
    }

    /**
     * Same flow as the single-task entry point, using the multi-task info cache.
     */
    private void notifyMultiDownloadStatusFromNative(int taskId, final int status,
                                                     long curBytes,
                                                     int speed,
                                                     long totalBytes) {
        DownloadMultiInfo multiInfo = getMultiInfo(taskId, status);
        multiInfo.setTransientSpeed(speed);
        multiInfo.setCurBytes(curBytes);
        multiInfo.setTotalBytes(totalBytes);
        notifyMultiDownloadStatus(taskId, status, multiInfo);
    }

    /**
     * Looks up the multi listener directly by taskId, with no parent fallback; it returns early
     * when there is no listener and no notification.
     */
    private void notifyMultiDownloadStatus(int taskId, final int status,
                                           final DownloadMultiInfo multiInfo) {
        IDownloadMultiListener multiListener = mAllMultiListeners.get(taskId);
        boolean showNotification = false;
        if (multiInfo != null) {
            showNotification = multiInfo.isShowNotification();
        }
        if (multiListener == null && !showNotification) {
            return;
        }
        NotificationInfo notificationInfo = null;
        NotificationListener notificationListener = null;
        if (showNotification) {
            notificationInfo = convertNotificationInfo(taskId, multiInfo);
            notificationListener = mNotificationListenerMap.get(taskId);
            if (notificationListener == null) {
                notificationListener = new NotificationListener(mContext, taskId);
                mNotificationListenerMap.put(taskId, notificationListener);
            }
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        NotificationListener finalNotificationListener = notificationListener;
        NotificationInfo finalNotificationInfo = notificationInfo;
        mainHandler.post(() -> {
            switch (status) {
                // Prepare only starts the download service; neither the multi listener nor the
                // notification listener is called.
                case 1: // prepare
                    DownloadComponentManager.getDownloadServiceHandler().startService(mContext);
                    break;
                case 2: // start
                    if (multiListener != null) {
                        multiListener.OnMultiStart(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnStart(finalNotificationInfo);
                    }
                    break;
                case 4: // progress
                    if (multiListener != null) {
                        multiListener.OnMultiProgress(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnProgress(finalNotificationInfo);
                    }
                    break;
                case -2: // pause
                    if (multiListener != null) {
                        multiListener.OnMultiPause(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnPause(finalNotificationInfo);
                    }
                    break;
                // Clearing the caches makes the next status for this id rebuild its info from the
                // engine.
                case -3: // success
                    if (multiListener != null) {
                        multiListener.OnMultiSuccess(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnSuccess(finalNotificationInfo);
                    }

                    mMultiInfoMap.remove(taskId);
                    mNotificationInfoMap.remove(taskId);
                    break;
                case -1: // fail
                    if (multiListener != null) {
                        multiListener.OnMultiFail(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnFail(finalNotificationInfo);
                    }
                    break;
                case -4: // cancel
                    // Removes by multiInfo.getId(); getMultiInfo sets that id to taskId when it
                    // creates an entry, so the two keys match for cached info.
                    if (multiInfo != null) {
                        mAllMultiListeners.remove(multiInfo.getId());
                    }
                    if (multiListener != null) {
                        multiListener.OnMultiCancel(multiInfo);
                    }

                    if (finalNotificationListener != null) {
                        finalNotificationListener.OnCancel(finalNotificationInfo);
                    }

                    // Unlike fail, cancel drops the cached multi info and notification state.
                    mMultiInfoMap.remove(taskId);
                    mNotificationInfoMap.remove(taskId);
                    break;
                default:
            }
        });
    }

    /**
     * Same as the single-task overload, except that no file name is set, because a multi task has
     * no single file.
     */
    private NotificationInfo convertNotificationInfo(int downloadId, DownloadMultiInfo downloadInfo) {
        NotificationInfo notificationInfo = mNotificationInfoMap.get(downloadId);
        if (notificationInfo == null) {
            notificationInfo = new NotificationInfo();
            notificationInfo.bizType = 0;
            notificationInfo.notificationName = downloadInfo.getNotificationName();
            mNotificationInfoMap.put(downloadId, notificationInfo);
        }
        notificationInfo.status = downloadInfo.getStatus();
        notificationInfo.curBytes = downloadInfo.getCurBytes();
        notificationInfo.totalBytes = downloadInfo.getTotalBytes();
        return notificationInfo;
    }

    /**
     * The first status for a task creates the cache entry from the engine's JSON for the task. The
     * caller fills in speed and byte counts.
     */
    private DownloadInfo getDownloadInfo(int taskId, int status) {
        DownloadInfo downloadInfo = mDownloadInfoMap.get(taskId);
        if (downloadInfo == null) {
            downloadInfo = DownloadInfo.fromJson(getDownloadInfoJson(taskId));
            // The id and status come from the callback arguments and override whatever the engine
            // JSON held.
            downloadInfo.setId(taskId);
            downloadInfo.setStatus(status);
            mDownloadInfoMap.put(taskId, downloadInfo);
        } else {
            downloadInfo.setStatus(status);
        }
        return downloadInfo;
    }

    /**
     * Same caching rule as getDownloadInfo: on a miss it parses engine JSON once, and on a hit it
     * only updates the status.
     */
    private DownloadMultiInfo getMultiInfo(int taskId, int status) {
        DownloadMultiInfo downloadInfo = mMultiInfoMap.get(taskId);
        if (downloadInfo == null) {
            downloadInfo = DownloadMultiInfo.fromJson(getDownloadMultiInfoJson(taskId));
            downloadInfo.setId(taskId);
            downloadInfo.setStatus(status);
            mMultiInfoMap.put(taskId, downloadInfo);
        } else {
            downloadInfo.setStatus(status);
        }
        return downloadInfo;
    }

    /**
     * Splits an underscore-separated list of child ids and skips empty pieces. For example, taskId
     * 7 with "12_13_" maps 12 and 13 to 7 and stores {12, 13} under 7. A non-numeric piece throws
     * NumberFormatException, and an empty list leaves mTaskIdsMap unchanged.
     */
    private void notifyMultiTaskId(int taskId, String ids) {
        String[] idArr = ids.split("_");
        Set<Integer> idSet = new HashSet<>();
        for (int i = 0; i < idArr.length; i++) {
            if (!TextUtils.isEmpty(idArr[i])) {
                int downloadId = Integer.parseInt(idArr[i]);
                mMultiTaskIdMap.put(downloadId, taskId);
                idSet.add(downloadId);
            }
        }
        if (!idSet.isEmpty()) {
            // This set is later changed on the main thread by the cancel branch of
            // notifyDownloadStatus.
            mTaskIdsMap.put(taskId, idSet);
        }
    }

    /**
     * The private native methods receive JSON built by the public overloads above, and each
     * returns the task or multi-task id.
     */
    private native int download(String jsonStr);

    private native int downloadMulti(String jsonStr, boolean showNotification, String notificationName);

    private native int create(String jsonStr);

    private native int createMulti(String jsonStr, boolean showNotification, String notificationName);

    public native void notifyNetworkChange(char netType);

    /**
     * Computes a task id from the four fields without starting anything; download uses it to place
     * the listener ahead of time.
     */
    public native int getDownloadId(String url, String md5, String savePath, String fileName);

    private native int getMultiDownloadId(String downloadTask);

    public native boolean isDownloading(int taskId);

    public native void start(int taskId);

    public native void pause(int taskId);

    /**
     * reserveFile is passed through to the engine unchanged; the listener cleanup happens later in
     * the cancel status branch.
     */
    public native void cancel(int taskId, boolean reserveFile);

    public native void setOnlyWifi(int taskId, boolean onlyWifi);

    public native void setLogPriority(int priority);

    /**
     * The two-argument public overload calls this with 0 as networkType.
     */
    public native void setThrottleNetSpeed(int taskId, int limitSpeed, int networkType);

    /**
     * Called only from initDownloader, once, during construction of the singleton.
     */
    private native int globalInit(String appId, String packageName,
                                  String appVersion, String channel,
                                  String deviceId, String cacheDir, String downloadDir,
                                  String downloadSetting, int region,
                                  String deviceBrand, String deviceModel, int apiVersion);

    /**
     * Sends a new settings string to the engine after init; the boolean result is returned to the
     * caller unchanged.
     */
    public native boolean updateGlobalSetting(String downloadSetting);

    /**
     * The JSON returned here is parsed by DownloadInfo.fromJson, both for getDownloadInfo and when
     * the status cache is filled.
     */
    private native String getDownloadInfoJson(int taskId);

    private native String getDownloadMultiInfoJson(int taskId);
}
