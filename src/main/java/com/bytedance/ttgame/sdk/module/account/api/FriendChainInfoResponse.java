package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

import com.bytedance.ttgame.base.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The players who are the current user's friends on a platform. On failure code holds the SDK's
 * code and message the JSON {"extraErrorCode":..,"extraErrorMessage":..} of the server's answer.
 */
@Keep
public class FriendChainInfoResponse extends BaseResponse {
    public List<Friend> data;

    @Keep
    public static class Friend {
        @SerializedName("user_id")
        public long userId;
        public String nickname;
    }
}
