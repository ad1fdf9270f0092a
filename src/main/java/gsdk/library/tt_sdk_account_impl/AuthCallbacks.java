package gsdk.library.tt_sdk_account_impl;

import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

public class AuthCallbacks {
    /**
     * Hears an authorization and the login or bind it leads to: LOADING when the platform token
     * arrived and the request starts, then SUCCESS with the server's answer (its code tells success)
     * or ERROR when the server did not answer.
     */
    public interface Callback {
        void onResult(Resource<UserInfoResponse> resource);
    }
}
