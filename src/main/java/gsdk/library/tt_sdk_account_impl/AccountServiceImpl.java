/*
 * Serves the platform-facing account service from the current user held by AccountResponseManager.
 * isLogin needs a user with a non-zero id, not just a stored object. logout asks
 * AccountLogoutManager to expire the token, and local state changes only in its success branch.
 * That branch clears the current user, the login flag, auto-login and the passport store's login.
 * A failure leaves all local state untouched and hands the caller an error built by toError.
 */
package gsdk.library.tt_sdk_account_impl;

import android.content.Context;

import com.bytedance.ttgame.base.BaseResponse;
import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.rocketapi.account.IAccountCallback;
import com.bytedance.ttgame.rocketapi.account.IAccountService;
import com.bytedance.ttgame.rocketapi.account.UserInfoResult;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfo;
import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping;

import org.json.JSONObject;

import gsdk.library.wrapper_account.PassportAccount;
import gsdk.library.wrapper_account.PassportAccountStore;

/** The account module's IAccountService: the login state and logout. */
public class AccountServiceImpl implements IAccountService {

    @Override
    public boolean isLogin() {
        TTUserInfo info = AccountResponseManager.getInstance().getTTUserInfo();
        return info != null && info.getUserId() != 0;
    }

    /** Expires the token on the server; only then the login ends here too. */
    @Override
    public void logout(Context context, IAccountCallback<UserInfoResult> callback) {
        AccountLogoutManager.INSTANCE.logoutAndSetTokenExpired(new ICallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                // The in-memory user goes first, then the login flag, the auto-login preference
                // and the passport store, which is saved after its login flag changes.
                AccountResponseManager.getInstance().setTTUserInfo(null);
                LatestLoginInfoManager.setGsdkAccountIsLogin(false);
                // The service is used without a null check, so the main service must be
                // registered.
                Context app = ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext();
                SpUtil.setSharedPreferences("is_auto_login", false, app);
                PassportAccount passport = PassportAccountStore.instance(app);
                passport.setLogin(false);
                passport.saveData();
                if (callback != null) {
                    callback.onSuccess(new UserInfoResult(new GSDKError(0, "success")));
                }
            }

            @Override
            public void onFailed(BaseResponse result) {
                if (callback != null) {
                    callback.onFailed(new UserInfoResult(toError(result)));
                }
            }
        });
    }

    /** The message may carry the server's own code and message as {"extraErrorCode","extraErrorMessage"}. */
    private static GSDKError toError(BaseResponse response) {
        // A null response gets SERVER_ERROR as both code and extra code.
        if (response == null) {
            return new GSDKError(ServerErrorCodeMapping.SERVER_ERROR, "logout failed", ServerErrorCodeMapping.SERVER_ERROR, "logout failed");
        }
        try {
            // A null or non-JSON message throws here and falls to the catch, which repeats code
            // and message as the extra pair. Example:
            // {"extraErrorCode":1001,"extraErrorMessage":"x"} gives extra code 1001 and message
            // "x".
            JSONObject extra = new JSONObject(response.message);
            String extraMessage = extra.optString("extraErrorMessage");
            // optInt gives 0 when the extraErrorCode key is absent.
            return new GSDKError(response.code, extraMessage, extra.optInt("extraErrorCode"), extraMessage);
        } catch (Exception notJson) {
            return new GSDKError(response.code, response.message, response.code, response.message);
        }
    }
}
