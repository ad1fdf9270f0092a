/*
 * Java front end for a resource downloader that runs in native code. The constructor gets a native
 * handle from the key and two paths, and nearly every public method passes that handle to a
 * matching native method. When native code reports a successful init, setResInfoList rebuilds two
 * maps from the entries native code sends through setResInfo: path to index, and index to ResInfo.
 * Queries and download requests then convert between ResInfo objects, paths and int indexes
 * through these maps. Native code reports progress through the four notify*FromNative methods,
 * which pass ResInfo objects on to whichever listeners are registered when each call arrives.
 */
package com.bytedance.ttgame.tgrpdownloader;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.bytedance.ttgame.downloader.settings.DownloadSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TGRPDownloader {
    private static final String TAG = "TGRPDownloader(java)";
    /**
     * Key and paths are passed to native code both when the native object is created and when it
     * is deleted, so they must stay fixed for the life of the instance.
     */
    protected final String mKey;
    protected final String mParentPath;
    protected final String mSubPath;
    /**
     * Handle from getNativeTGRPDownloader. It is set once in the constructor and passed as the
     * first argument to every native call except creation and deletion.
     */
    private final long mNativeTGRPDownloader;
    private Context mContext;
    private DownloadSetting mDownloadSetting;
    /**
     * Cleared after the first successful init notification, so each registration receives
     * onInitSuccess at most once. A failed init keeps it registered.
     */
    private TGRPInitListener mTGRPInitListener = null;
    private TGRPResInfoDownloadListener mResDownloadListener = null;
    private TGRPGlobalDownloadListener mGlobalDownloadListener = null;
    /**
     * Batch id to listener. An entry is added only for a non-negative batch id and may hold null.
     * Stage 8 removes it.
     */
    private final Map<Integer, TGRPBatchDownloadListener> mBatchDownloadListenerMap = new HashMap<>();
    /**
     * Cached init flag. Stage -1 sets it to true and isInited() refreshes it from native code.
     * getResInfoList reads only this cached value.
     */
    private boolean mIsInited = false;
    private volatile boolean mIsIniting = false;
    /**
     * Path to index. Only non-negative indexes are stored here, so getResInfo cannot reach entries
     * with negative indexes.
     */
    private final Map<String, Integer> resPathMap = new HashMap<>();
    /**
     * Index to ResInfo for every entry reported by native code, negative indexes included. The
     * native index arrays in callbacks and queries are resolved against this map.
     */
    private final SparseArray<ResInfo> resInfoMap = new SparseArray<>();
    /**
     * These three lists are reused across inits and handed to the init listener directly, so a
     * listener that keeps them sees them cleared and refilled on the next successful init.
     */
    private final List<ResInfo> mAddResList = new ArrayList<>();
    private final List<ResInfo> mDeleteResList = new ArrayList<>();
    private final List<ResInfo> mModifyResList = new ArrayList<>();

    /**
     * The native handle is requested before any other field is set. Its value is stored without
     * any check.
     */
    private TGRPDownloader(Context context, String key, String parentPath, String subPath) {
        this.mNativeTGRPDownloader = getNativeTGRPDownloader(key, parentPath, subPath);
        this.mKey = key;
        this.mParentPath = parentPath;
        this.mSubPath = subPath;
        this.mContext = context;
        this.mDownloadSetting = DownloadSetting.getInstance();
    }

    /**
     * Each call builds a new instance and asks native code for a handle for the same key and
     * paths. Repeated calls do not reuse a Java instance.
     */
    static TGRPDownloader obtain(Context context, String key, String parentPath, String subPath) {
        return new TGRPDownloader(context, key, parentPath, subPath);
    }

    public String getKey() {
        return this.mKey;
    }

    /**
     * Identifies the native object by key and paths rather than by mNativeTGRPDownloader. The
     * final handle field keeps its value afterwards.
     */
    protected void deleteNativeTGRPDownloader() {
        this.nativeDeleteNativeTGRPDownloader(this.mKey, this.mParentPath, this.mSubPath);
    }

    /**
     * Answered by native code on each call. Nothing is cached in Java.
     */
    public int getDownloadingFileCount() {
        return this.nativeGetDownloadingFileCount(this.mNativeTGRPDownloader);
    }

    /**
     * Only one listener of each kind is held. Registering replaces the previous one, and the
     * method returns this so calls can be chained.
     */
    public TGRPDownloader registerInitListener(TGRPInitListener initListener) {
        this.mTGRPInitListener = initListener;
        return this;
    }

    public TGRPDownloader unregisterInitListener() {
        this.mTGRPInitListener = null;
        return this;
    }

    /**
     * Read once at the start of each per-resource callback, so a change made during a callback
     * takes effect from the next one.
     */
    public TGRPDownloader registerResInfoDownloadListener(TGRPResInfoDownloadListener downloadListener) {
        this.mResDownloadListener = downloadListener;
        return this;
    }

    public TGRPDownloader unregisterResInfoDownloadListener() {
        this.mResDownloadListener = null;
        return this;
    }

    /**
     * Read once at the start of each global callback, in the same way as the resource listener.
     */
    public TGRPDownloader registerGlobalDownloadListener(TGRPGlobalDownloadListener globalDownloadListener) {
        this.mGlobalDownloadListener = globalDownloadListener;
        return this;
    }

    public TGRPDownloader unregisterGlobalDownloadListener() {
        this.mGlobalDownloadListener = null;
        return this;
    }

    /**
     * Each setter forwards its value to native code at once and returns this, for example
     * setMaxParallelCount(3).setOnlyWifi(true).setRetryTime(2).
     */
    public TGRPDownloader setMaxParallelCount(int maxCount) {
        this.setNativeMaxParallelCount(this.mNativeTGRPDownloader, maxCount);
        return this;
    }

    public TGRPDownloader setOnlyWifi(boolean isOnlyWifi) {
        this.setNativeOnlyWifi(this.mNativeTGRPDownloader, isOnlyWifi);
        return this;
    }

    public TGRPDownloader setThrottleNetSpeed(long speed) {
        this.setNativeThrottleNetSpeed(this.mNativeTGRPDownloader, speed);
        return this;
    }

    public TGRPDownloader setRetryTime(int time) {
        this.setNativeRetryTime(this.mNativeTGRPDownloader, time);
        return this;
    }

    /**
     * Private, so multi-range can only be switched from inside this class.
     */
    private TGRPDownloader setUseMultiRange(boolean isUseMultiRange) {
        this.setNativeUseMultiRange(this.mNativeTGRPDownloader, isUseMultiRange);
        return this;
    }

    /**
     * The init overloads return nothing. The result arrives through notifyInitFromNative, which
     * reads mTGRPInitListener at that moment, so the listener must be registered before then to
     * receive the change lists.
     */
    public void init(String resHost) {
        this.nativeInit(this.mNativeTGRPDownloader, resHost);
    }

    /**
     * Same as the single-host init, with backup hosts passed to native code as an array.
     */
    public void init(String resHost, String[] backUpResHostList) {
        this.nativeInitWithBackUpHost(this.mNativeTGRPDownloader, resHost, backUpResHostList);
    }

    /**
     * Adds diff-patch URLs to the backup-host variant. The outcome is reported in the same way.
     */
    public void init(String resHost, String[] backUpResHostList, String[] diffPatchUrlList) {
        this.nativeInitWithBackUpHostWithDiffPatchUrls(this.mNativeTGRPDownloader, resHost, backUpResHostList, diffPatchUrlList);
    }

    /**
     * Besides returning the native state, this overwrites the cached mIsInited that getResInfoList
     * depends on.
     */
    public boolean isInited() {
        this.mIsInited = this.nativeIsInited(this.mNativeTGRPDownloader);
        return this.mIsInited;
    }

    /**
     * Asks native code directly. The volatile mIsIniting field is neither read nor written here.
     */
    public boolean isIniting() {
        return this.nativeIsIniting(this.mNativeTGRPDownloader);
    }

    public int getResCount() {
        return this.nativeGetResCount(this.mNativeTGRPDownloader);
    }

    /**
     * Both maps are cleared first so entries from an earlier init cannot survive. The two native
     * calls then refill them through setResInfo: first the current resource list, then the old
     * deleted list.
     */
    private void setResInfoList() {
        this.resInfoMap.clear();
        this.resPathMap.clear();
        this.nativeGetResInfoList(this.mNativeTGRPDownloader);
        this.nativeGetOldDeleteResInfoList(this.mNativeTGRPDownloader);
    }

    // Invoked from native code for each resource entry; negative indexes are not mapped by path.
    private void setResInfo(long resSize, String resPath, String resDigest, String resQuality, int resIndex) {
        // When an index or path repeats, the later entry replaces the earlier one in its map.
        ResInfo resInfo = new ResInfo(resSize, resPath, resDigest, resQuality, resIndex);
        if (resIndex >= 0) {
            this.resPathMap.put(resInfo.resPath, resInfo.index);
        }

        this.resInfoMap.put(resInfo.index, resInfo);
    }

    /**
     * Two lookups: path to index, then index to ResInfo. Returns null for an unknown path and for
     * a path reported only with a negative index.
     */
    public ResInfo getResInfo(String resPath) {
        Integer index = this.resPathMap.get(resPath);
        return index == null ? null : this.resInfoMap.get(index);
    }

    /**
     * Returns an empty list while the cached flag is false, even if native init has finished.
     * Otherwise it walks indexes 0 to count-1 and skips gaps. For example, with a count of 3 and
     * entries at 0 and 2, it returns two items. getResCount is a native call and runs on every
     * loop test.
     */
    public List<ResInfo> getResInfoList() {
        List<ResInfo> list = new ArrayList<>(this.getResCount());
        if (!this.mIsInited) {
            return list;
        } else {
            for(int i = 0; i < this.getResCount(); ++i) {
                ResInfo resInfo = this.resInfoMap.get(i);
                if (resInfo != null) {
                    list.add(resInfo);
                }
            }

            return list;
        }
    }

    /**
     * Each index from native code is resolved through resInfoMap. An index with no entry adds a
     * null element instead of being skipped.
     */
    public List<ResInfo> getDownloadedResInfoList() {
        int[] resList = this.nativeGetDownloadedResInfoList(this.mNativeTGRPDownloader);
        List<ResInfo> list = new ArrayList<>(resList.length);
        for (int index : resList) {
            list.add(this.resInfoMap.get(index));
        }

        return list;
    }

    /**
     * Same translation as the downloaded list, applied to the indexes native code reports as not
     * downloaded.
     */
    public List<ResInfo> getNotDownloadedResInfoList() {
        int[] resList = this.nativeGetNotDownloadedResInfoList(this.mNativeTGRPDownloader);
        List<ResInfo> list = new ArrayList<>(resList.length);
        for (int index : resList) {
            list.add(this.resInfoMap.get(index));
        }

        return list;
    }

    /**
     * Presized to the total resource count rather than the number of matches. Indexes with no
     * entry in resInfoMap become null elements.
     */
    public List<ResInfo> getResInfoListByLabel(String label) {
        List<ResInfo> list = new ArrayList<>(this.getResCount());
        int[] resList = this.nativeGetResInfoListByLabel(this.mNativeTGRPDownloader, label);
        for (int index : resList) {
            list.add(this.resInfoMap.get(index));
        }

        return list;
    }

    /**
     * An empty list returns 0 without a native call. Otherwise the paths are sent in list order
     * and native code computes the sum.
     */
    public long getListResDataTotalBytes(List<ResInfo> resInfoList) {
        if (resInfoList.isEmpty()) {
            return 0L;
        } else {
            String[] resPathList = new String[resInfoList.size()];

            for(int i = 0; i < resInfoList.size(); ++i) {
                resPathList[i] = resInfoList.get(i).getResPath();
            }

            return this.nativeGetListResDataTotalBytes(this.mNativeTGRPDownloader, resPathList);
        }
    }

    /**
     * The total for every resource comes straight from native code, without going through the Java
     * maps.
     */
    public long getAllResDataTotalBytes() {
        return this.nativeGetAllResDataTotalBytes(this.mNativeTGRPDownloader);
    }

    /**
     * Same pattern as the total-bytes method: 0 for an empty list, otherwise a native call with
     * the paths in order.
     */
    public long getListResDataDownloadedBytes(List<ResInfo> resInfoList) {
        if (resInfoList.isEmpty()) {
            return 0L;
        } else {
            String[] resPathList = new String[resInfoList.size()];

            for(int i = 0; i < resInfoList.size(); ++i) {
                resPathList[i] = resInfoList.get(i).getResPath();
            }

            return this.nativeGetListResDataDownloadedBytes(this.mNativeTGRPDownloader, resPathList);
        }
    }

    public long getAllResDataDownloadedBytes() {
        return this.nativeGetAllResDataDownloadedBytes(this.mNativeTGRPDownloader);
    }

    /**
     * A label with no matching resources gives an empty list, so the result is 0 from the
     * empty-list shortcut.
     */
    public long getTotalBytesByLabel(String label) {
        List<ResInfo> resInfoList = this.getResInfoListByLabel(label);
        return this.getListResDataTotalBytes(resInfoList);
    }

    /**
     * Two native calls: one to resolve the label, then one for the downloaded bytes of those
     * paths.
     */
    public long getDownloadedBytesByLabel(String label) {
        List<ResInfo> resInfoList = this.getResInfoListByLabel(label);
        return this.getListResDataDownloadedBytes(resInfoList);
    }

    /**
     * The path is passed to native code unchanged. No check against resPathMap is made in Java.
     */
    public boolean isResFileDownloaded(String filePath) {
        return this.nativeIsResFileDownloaded(this.mNativeTGRPDownloader, filePath);
    }

    /**
     * Delegates by path, so resInfo must be non-null.
     */
    public boolean isResFileDownloaded(ResInfo resInfo) {
        return this.isResFileDownloaded(resInfo.resPath);
    }

    /**
     * Makes one native check per resource and stops at the first one not downloaded. Because
     * getResInfoList is empty before the cached flag is set, this returns true in that state.
     */
    public boolean isAllFilesDownloaded() {
        for (ResInfo resInfo : this.getResInfoList()) {
            if (!this.isResFileDownloaded(resInfo)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Native code decides what counts as correct. The Java side only forwards the path.
     */
    public boolean isResFileCorrect(String filePath) {
        return this.nativeIsResFileCorrect(this.mNativeTGRPDownloader, filePath);
    }

    public boolean isResFileCorrect(ResInfo resInfo) {
        return this.isResFileCorrect(resInfo.resPath);
    }

    /**
     * The overloads below fill in isOverwriteExist = false and a null listener where those are
     * omitted.
     */
    public int downloadAllRes() {
        return this.downloadAllRes(false, null);
    }

    public int downloadAllRes(boolean isOverwriteExist) {
        return this.downloadAllRes(isOverwriteExist, null);
    }

    public int downloadAllRes(TGRPBatchDownloadListener listener) {
        return this.downloadAllRes(false, listener);
    }

    /**
     * A negative batch id means native code started no batch, and no map entry is made. A
     * non-negative id is stored even with a null listener, and the entry stays until stage 8 for
     * that id.
     */
    public int downloadAllRes(boolean isOverwriteExist, TGRPBatchDownloadListener listener) {
        int batchId = this.nativeDownloadAllRes(this.mNativeTGRPDownloader, isOverwriteExist);
        if (batchId >= 0) {
            this.mBatchDownloadListenerMap.put(batchId, listener);
        }

        return batchId;
    }

    public int downloadResList(List<ResInfo> resInfoList) {
        return this.downloadResList(resInfoList, false, null);
    }

    public int downloadResList(List<ResInfo> resInfoList, boolean isOverwriteExist) {
        return this.downloadResList(resInfoList, isOverwriteExist, null);
    }

    public int downloadResList(List<ResInfo> resInfoList, TGRPBatchDownloadListener listener) {
        return this.downloadResList(resInfoList, false, listener);
    }

    /**
     * Converts the list to paths in order. Unlike the byte-count methods, an empty list is still
     * sent to native code as an empty array.
     */
    public int downloadResList(List<ResInfo> resInfoList, boolean isOverwriteExist, TGRPBatchDownloadListener listener) {
        String[] resPathList = new String[resInfoList.size()];

        for(int i = 0; i < resInfoList.size(); ++i) {
            resPathList[i] = resInfoList.get(i).getResPath();
        }

        int batchId = this.nativeDownloadResList(this.mNativeTGRPDownloader, resPathList, isOverwriteExist);
        if (batchId >= 0) {
            this.mBatchDownloadListenerMap.put(batchId, listener);
        }

        return batchId;
    }

    public int downloadResInDirectory(String directoryPath) {
        return this.downloadResInDirectory(directoryPath, false, null);
    }

    public int downloadResInDirectory(String directoryPath, boolean isOverwriteExist) {
        return this.downloadResInDirectory(directoryPath, isOverwriteExist, null);
    }

    public int downloadResInDirectory(String directoryPath, TGRPBatchDownloadListener listener) {
        return this.downloadResInDirectory(directoryPath, false, listener);
    }

    /**
     * The directory path goes to native code unchanged. The batch id and listener are handled as
     * in downloadAllRes.
     */
    public int downloadResInDirectory(String directoryPath, boolean isOverwriteExist, TGRPBatchDownloadListener listener) {
        int batchId = this.nativeDownloadResInDirectory(this.mNativeTGRPDownloader, directoryPath, isOverwriteExist);
        if (batchId >= 0) {
            this.mBatchDownloadListenerMap.put(batchId, listener);
        }

        return batchId;
    }

    public int downloadByLabel(String label) {
        return this.downloadByLabel(label, false, null);
    }

    public int downloadByLabel(String label, boolean isOverwriteExist) {
        return this.downloadByLabel(label, isOverwriteExist, null);
    }

    public int downloadByLabel(String label, TGRPBatchDownloadListener listener) {
        return this.downloadByLabel(label, false, listener);
    }

    /**
     * Native code selects resources by label. Listener registration follows the same rule on a
     * non-negative batch id.
     */
    public int downloadByLabel(String label, boolean isOverwriteExist, TGRPBatchDownloadListener listener) {
        int batchId = this.nativeDownloadByLabel(this.mNativeTGRPDownloader, label, isOverwriteExist);
        if (batchId >= 0) {
            this.mBatchDownloadListenerMap.put(batchId, listener);
        }

        return batchId;
    }

    // A batch id of -1 pauses all downloads.
    public void pauseDownload() {
        this.pauseDownload(-1);
    }

    /**
     * Only the native download is paused. The batch listener entry stays in the map.
     */
    public void pauseDownload(int batchId) {
        this.nativePauseDownload(this.mNativeTGRPDownloader, batchId);
    }

    /**
     * Returns the native result. resInfoMap and resPathMap are not updated.
     */
    public boolean deleteRes(String resPath) {
        return this.nativeDeleteRes(this.mNativeTGRPDownloader, resPath);
    }

    /**
     * Delegates by path, so resInfo must be non-null.
     */
    public boolean deleteRes(ResInfo resInfo) {
        return this.deleteRes(resInfo.resPath);
    }

    // Stage -2: init failed, -1: init succeeded.
    private void notifyInitFromNative(int stage, int errorCode, String errorMsg, int[] addResList, int[] deleteResList, int[] modifyResList) {
        Log.i(TAG, "notifyInit: what:" + stage + " errorCode:" + errorCode + " errorMsg:" + errorMsg);
        Log.i(TAG, "notifyInit: " + Arrays.toString(addResList) + Arrays.toString(deleteResList) + Arrays.toString(modifyResList));
        // Read once so that every branch uses the same listener even if registration changes
        // meanwhile.
        TGRPInitListener initListener = this.mTGRPInitListener;
        switch(stage) {
            // On failure the listener stays registered and mIsInited is left as it was. Stage
            // values other than -2 and -1 do nothing beyond the logging.
            case -2:
                Log.e(TAG, "notifyResDownload: init_fail errorCode = " + errorCode + " errorMsg = " + errorMsg);
                if (initListener != null) {
                    initListener.onInitFail(errorCode, errorMsg);
                }
                break;
            case -1:
                // The maps are rebuilt before the change lists are translated, so the add, delete
                // and modify indexes resolve against the new entries. The lists are cleared even
                // when no listener is registered.
                this.setResInfoList();
                this.mAddResList.clear();
                this.mDeleteResList.clear();
                this.mModifyResList.clear();
                if (initListener != null) {
                    // The add, delete and modify lists are filled only when a listener is
                    // registered, and hold this init's changes alone. They are fields passed to the
                    // listener as-is, not copies.
                    for (int index : addResList) {
                        this.mAddResList.add(this.resInfoMap.get(index));
                    }

                    for (int index : deleteResList) {
                        this.mDeleteResList.add(this.resInfoMap.get(index));
                    }

                    for (int index : modifyResList) {
                        this.mModifyResList.add(this.resInfoMap.get(index));
                    }

                    initListener.onInitSuccess(this.mAddResList, this.mDeleteResList, this.mModifyResList);
                    // Cleared only after success, so a later init needs a fresh registration to be
                    // notified.
                    this.mTGRPInitListener = null;
                }

                // Set whether or not a listener was registered.
                this.mIsInited = true;
        }

    }

    // Stage 1: start, 2: pause, 3: success, 4: fail, 5: progress.
    private void notifyResDownloadFromNative(int stage, int index, int errorCode, String errorMsg, long progressNow, long progressMax) {
        // Read once. Stage values outside 1 to 5 are ignored.
        TGRPResInfoDownloadListener resInfoDownloadListener = this.mResDownloadListener;
        switch(stage) {
            case 1:
                if (resInfoDownloadListener != null) {
                    resInfoDownloadListener.onResDownloadStart(this.resInfoMap.get(index));
                }
                break;
            case 2:
                if (resInfoDownloadListener != null) {
                    resInfoDownloadListener.onResDownloadPause(this.resInfoMap.get(index));
                }
                break;
            case 3:
                if (resInfoDownloadListener != null) {
                    resInfoDownloadListener.onResDownloadSuccess(this.resInfoMap.get(index));
                }
                break;
            case 4:
                // The failure is logged with the resource path even when no listener is
                // registered.
                Log.e(TAG, "notifyResDownload: download_fail " + this.resInfoMap.get(index).resPath + " errorCode = " + errorCode + " errorMsg = " + errorMsg);
                if (resInfoDownloadListener != null) {
                    resInfoDownloadListener.onResDownloadFail(this.resInfoMap.get(index), errorCode, errorMsg);
                }
                break;
            case 5:
                if (resInfoDownloadListener != null) {
                    resInfoDownloadListener.onResDownloadProgress(this.resInfoMap.get(index), progressNow, progressMax);
                }
        }

    }

    // Stage 6: batch start, 7: batch progress, 8: batch queue empty.
    private void notifyBatchDownloadFromNative(int stage, int batchId, long progressNow, long progressMax, String errorMsg, int[] completeList, int[] failedList) {
        Log.i(TAG, "notifyBatchDownload: what:" + stage + " batchId:" + batchId + " curBytes:" + progressNow + " totalBytes:" + progressMax + " " + Arrays.toString(completeList) + Arrays.toString(failedList));
        // Looked up by batch id. It is null when the batch was started without a listener or the
        // id was never stored.
        TGRPBatchDownloadListener batchDownloadListener = this.mBatchDownloadListenerMap.get(batchId);
        switch(stage) {
            case 6:
                if (batchDownloadListener != null) {
                    // Indexes in completeList are resolved through resInfoMap before onBatchStart
                    // is called.
                    List<ResInfo> completeResList = new ArrayList<>();
                    for (int completeIndex : completeList) {
                        completeResList.add(this.resInfoMap.get(completeIndex));
                    }

                    batchDownloadListener.onBatchStart(completeResList);
                }
                break;
            case 7:
                if (batchDownloadListener != null) {
                    // Byte counts are passed through unchanged.
                    batchDownloadListener.onBatchProgress(progressNow, progressMax);
                }
                break;
            case 8:
                Log.i(TAG, "notifyResDownload: download_queue_empty");
                if (batchDownloadListener != null) {
                    List<ResInfo> completeResList = new ArrayList<>();
                    List<ResInfo> failedResList = new ArrayList<>();
                    for (int index : completeList) {
                        completeResList.add(this.resInfoMap.get(index));
                    }

                    for (int index : failedList) {
                        failedResList.add(this.resInfoMap.get(index));
                    }

                    // In stage 8 progressNow carries the batch's error code, narrowed to int for
                    // onBatchEnd.
                    batchDownloadListener.onBatchEnd(completeResList, failedResList, (int)progressNow, errorMsg);
                }

                // Runs with or without a listener, so later callbacks for the same batch id find
                // no listener.
                this.mBatchDownloadListenerMap.remove(batchId);
        }

    }

    // Stage 9: added to queue, 10: progress, 11: queue empty, 12: all resources downloaded.
    private void notifyGlobalDownloadFromNative(int stage, long progressNow, long progressMax, String errorMsg, int[] addResList, int[] completeResList) {
        // Read once. Stage values outside 9 to 12 are ignored.
        TGRPGlobalDownloadListener globalDownloadListener = this.mGlobalDownloadListener;
        switch(stage) {
            case 9:
                if (globalDownloadListener != null) {
                    // Indexes from addResList are resolved to ResInfo for onAddToDownloadQueue.
                    List<ResInfo> addResInfoList = new ArrayList<>();
                    for (int index : addResList) {
                        addResInfoList.add(this.resInfoMap.get(index));
                    }

                    globalDownloadListener.onAddToDownloadQueue(addResInfoList);
                }
                break;
            case 10:
                if (globalDownloadListener != null) {
                    globalDownloadListener.onProgress(progressNow, progressMax);
                }
                break;
            case 11:
                if (globalDownloadListener != null) {
                    // In this stage, entries from addResList become the completed list and entries
                    // from completeResList become the failed list passed to onDownloadQueueEmpty.
                    List<ResInfo> completeResInfoList = new ArrayList<>();
                    List<ResInfo> failedResInfoList = new ArrayList<>();
                    for (int index : addResList) {
                        completeResInfoList.add(this.resInfoMap.get(index));
                    }

                    for (int index : completeResList) {
                        failedResInfoList.add(this.resInfoMap.get(index));
                    }

                    // As in onBatchEnd, progressNow carries the error code, narrowed to int.
                    globalDownloadListener.onDownloadQueueEmpty(completeResInfoList, failedResInfoList, (int)progressNow, errorMsg);
                }
                break;
            case 12:
                if (globalDownloadListener != null) {
                    // Carries no data. The listener is only told that all resources have been
                    // downloaded.
                    globalDownloadListener.onAllResDownloadSuccess();
                }
        }

    }

    /**
     * Returns the handle that the other native methods take as their first argument.
     */
    private native long getNativeTGRPDownloader(String key, String parentPath, String subPath);

    /**
     * Takes the same key and paths as creation rather than the handle.
     */
    private native void nativeDeleteNativeTGRPDownloader(String key, String parentPath, String subPath);

    private native void nativeInit(long nativeDownloader, String resHost);

    private native void nativeInitWithBackUpHost(long nativeDownloader, String resHost, String[] backUpResHostList);

    private native void nativeInitWithBackUpHostWithDiffPatchUrls(long nativeDownloader, String resHost, String[] backUpResHostList, String[] diffPatchUrlList);

    /**
     * Returns nothing. Entries come back through setResInfo.
     */
    private native void nativeGetResInfoList(long nativeDownloader);

    private native void nativeGetOldDeleteResInfoList(long nativeDownloader);

    private native boolean nativeIsResFileDownloaded(long nativeDownloader, String filePath);

    private native boolean nativeIsResFileCorrect(long nativeDownloader, String filePath);

    private native int nativeDownloadAllRes(long nativeDownloader, boolean isOverwriteExist);

    private native int nativeDownloadResList(long nativeDownloader, String[] resPathList, boolean isOverwriteExist);

    private native int nativeDownloadResInDirectory(long nativeDownloader, String directoryPath, boolean isOverwriteExist);

    private native int nativeDownloadByLabel(long nativeDownloader, String label, boolean isOverwriteExist);

    private native void nativePauseDownload(long nativeDownloader, int batchId);

    private native int[] nativeGetDownloadingResInfo(long nativeDownloader);

    private native int nativeGetDownloadingFileCount(long nativeDownloader);

    private native int nativeGetResCount(long nativeDownloader);

    private native boolean nativeDeleteRes(long nativeDownloader, String resPath);

    private native int[] nativeGetDownloadedResInfoList(long nativeDownloader);

    private native int[] nativeGetNotDownloadedResInfoList(long nativeDownloader);

    private native int[] nativeGetResInfoListByLabel(long nativeDownloader, String label);

    private native boolean nativeIsInited(long nativeDownloader);

    private native boolean nativeIsIniting(long nativeDownloader);

    private native long nativeGetListResDataTotalBytes(long nativeDownloader, String[] resPathList);

    private native long nativeGetAllResDataTotalBytes(long nativeDownloader);

    private native long nativeGetListResDataDownloadedBytes(long nativeDownloader, String[] resPathList);

    private native long nativeGetAllResDataDownloadedBytes(long nativeDownloader);

    private native void setNativeMaxParallelCount(long nativeDownloader, int maxCount);

    private native void setNativeOnlyWifi(long nativeDownloader, boolean isOnlyWifi);

    private native void setNativeThrottleNetSpeed(long nativeDownloader, long speed);

    private native void setNativeRetryTime(long nativeDownloader, int time);

    private native void setNativeUseMultiRange(long nativeDownloader, boolean isUseMultiRange);
}
