package com.bytedance.ttgame.tgrpdownloader;

/**
 * One resource of a package. index is its position in the current list; resources the last init
 * deleted have negative indexes.
 */
public class ResInfo {
    public final long resSize;
    public final String resPath;
    public final String resDigest;
    public final String resQuality;
    public final int index;

    public ResInfo(long resSize, String resPath, String resDigest, String resQuality, int index) {
        this.resSize = resSize;
        this.resPath = resPath;
        this.resDigest = resDigest;
        this.resQuality = resQuality;
        this.index = index;
    }

    public String getResPath() {
        return resPath;
    }
}
