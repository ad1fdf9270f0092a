/*
 * Base type for server replies: a numeric code plus a message, where code 0 means success.
 */
package com.bytedance.ttgame.base;

public class BaseResponse {
    public int code;
    public String message;

    public boolean isSuccess() {
        return code == 0;
    }
}
