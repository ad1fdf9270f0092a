/*
 * Gson model of the bound-account list: BindInfo maps JSON user_type and uid, and data holds the
 * entries next to BaseResponse's fields.
 */
package com.bytedance.ttgame.sdk.module.account.pojo;

import com.bytedance.ttgame.base.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The platform accounts bound to the current user. */
public class BindListResponse extends BaseResponse {
    public List<BindInfo> data;

    public static class BindInfo {
        @SerializedName("user_type")
        public int userType;
        @SerializedName("uid")
        public String uid;
    }
}
