package com.bytedance.ttgame.tgrpdownloader;

import java.util.List;

public interface TGRPInitListener {
    /** No resource host answered. */
    int ERROR_HOST_UNREACHABLE = 1;
    /** The resource list could not be read. */
    int ERROR_BAD_LIST = 2;
    /** A local file could not be written. */
    int ERROR_LOCAL_IO = 3;
    /** An init of this package is still running. */
    int ERROR_INITING = 4;

    void onInitSuccess(List<ResInfo> addResList, List<ResInfo> deleteResList, List<ResInfo> modifyResList);

    void onInitFail(int errorCode, String errorMsg);
}
