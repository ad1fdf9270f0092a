package com.bytedance.ttgame.sdk.module.account.pojo;

import com.bytedance.ttgame.base.BaseResponse;
import com.bytedance.ttgame.module.database.api.UserInfoData;

/**
 * The account server's answer to a login or bind. On failure code holds the SDK's code, and
 * errorCode/detailErrorCode the server's own code, errorMsg/detailErrorMsg its message.
 */
public class UserInfoResponse extends BaseResponse {
    public UserInfoData data;
    public int errorCode;
    public String errorMsg;
    public int detailErrorCode;
    public String detailErrorMsg;
}
