/*
 * Gson maps the snake_case JSON keys onto the public fields through SerializedName.
 */
package com.bytedance.ttgame.module.database.api;

import com.google.gson.annotations.SerializedName;

/** One signed-in account, as the server sends it and as the account history keeps it. */
public class UserInfoData {
    @SerializedName("user_id")
    public long userId;
    @SerializedName("tt_user_id")
    public long ttUserId;
    @SerializedName("user_type")
    public int userType;
    @SerializedName("token")
    public String token;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("avatar_url")
    public String avatarUrl;
    @SerializedName("login_time")
    public long loginTime;

    /**
     * Field-by-field copy. Every field is a primitive or an immutable String, so the copy shares
     * no mutable state with the original.
     */
    public UserInfoData copy() {
        UserInfoData c = new UserInfoData();
        c.userId = userId;
        c.ttUserId = ttUserId;
        c.userType = userType;
        c.token = token;
        c.nickname = nickname;
        c.avatarUrl = avatarUrl;
        c.loginTime = loginTime;
        return c;
    }

    @Override
    public String toString() {
        // Leaves out token and avatarUrl, so a logged UserInfoData never prints its token.
        return "UserInfoData{userId=" + userId + ", ttUserId=" + ttUserId + ", userType=" + userType
                + ", nickname='" + nickname + "', loginTime=" + loginTime + "}";
    }
}
