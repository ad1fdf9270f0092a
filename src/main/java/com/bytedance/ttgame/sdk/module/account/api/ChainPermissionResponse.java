package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Whether the current user opened the friend chain on a platform. On failure code holds the SDK's
 * code and message the JSON {"extraErrorCode":..,"extraErrorMessage":..} of the server's answer.
 */
@Keep
public class ChainPermissionResponse extends BaseResponse {
    public Data data;

    @Keep
    public static class Data {
        @SerializedName("has_permission")
        public boolean hasPermission;
    }

    public boolean hasPermission() {
        return data != null && data.hasPermission;
    }
}
