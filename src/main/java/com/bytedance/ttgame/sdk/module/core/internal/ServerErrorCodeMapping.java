package com.bytedance.ttgame.sdk.module.core.internal;

public final class ServerErrorCodeMapping {
    /** A server error the SDK has no code of its own for; the raw code travels in the extra. */
    public static final int SERVER_ERROR = -105999;

    private ServerErrorCodeMapping() {
    }

    /** 0 stays success, codes already in the SDK's negative range pass, others become SERVER_ERROR. */
    public static int convertServerErrorCode(int serverCode) {
        if (serverCode <= 0) {
            return serverCode;
        }
        return SERVER_ERROR;
    }
}
