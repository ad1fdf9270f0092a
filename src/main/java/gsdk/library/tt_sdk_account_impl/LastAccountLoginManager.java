/*
 * Logs a stored account back in by sending its saved token to the account server's token-login
 * request, either for the newest history entry or for an account the caller passes. The single
 * instance holds no state of its own. AccountResponseManager records the resulting login and
 * builds the result, and the caller's callback hears it. A server success turns the
 * "is_auto_login" preference on and reports the login way and its cost. With poorNetwork, a
 * request error alone logs the stored account in locally with no server check.
 */
package gsdk.library.tt_sdk_account_impl;

import android.content.Context;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

import java.util.HashMap;
import java.util.Map;

/** Logs a saved account in again with its stored token. */
public class LastAccountLoginManager {
    private static final LastAccountLoginManager INSTANCE = new LastAccountLoginManager();

    public static LastAccountLoginManager getInstance() {
        return INSTANCE;
    }

    /** The latest account of the history. */
    public void lasterAccountLogin(ICallback<TTUserInfoResult> callback) {
        // getLastAccount gives null on an empty history, which tokenLogin turns into the
        // not-logged-in failure; poorNetwork is false here, so a request error also fails.
        tokenLogin(new LoginAccountStore().getLastAccount(), false, callback);
    }

    /**
     * With poorNetwork, a request that gets no answer logs the stored account in as it was saved;
     * an answer from the server (e.g. an expired token) always counts.
     */
    public void tokenLogin(UserInfoData account, boolean poorNetwork, ICallback<TTUserInfoResult> callback) {
        // The context is fetched first because the not-logged-in message and both preference
        // writes need it.
        Context context = ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext();
        // A missing account, or one without a token, fails at once with CODE_NOT_LOGIN, before any
        // timing or request starts.
        if (account == null || account.token == null) {
            callback.onFailed(new TTUserInfoResult(null,
                    new GSDKError(AccountServerCall.CODE_NOT_LOGIN, context.getString(R.string.gsdk_account_not_login))));
            return;
        }
        // The login way name labels the cost timing, the reports and the failure monitor; for
        // example user type 2 gives "phone", and an unknown type gives "".
        String loginWay = UserTypeMapper.getPlatformNameByUserType(account.userType);
        // The timing started here is ended only on the server-success branch.
        LoginSceneReportManager.loginCostStart(loginWay);
        Map<String, Object> params = new HashMap<>();
        params.put("token", account.token);
        AccountResponseManager.request(AccountResponseManager.api().tokenLogin(true, params), resource -> {
            UserInfoResponse response = resource.data;
            AccountResponseManager manager = AccountResponseManager.getInstance();
            // Only a transport success whose body reports success and carries user data counts as
            // a login.
            if (resource.status == Resource.Status.SUCCESS && response.isSuccess() && response.data != null) {
                // The server's fresh user data, not the stored account, becomes the logged-in
                // user; the true flag differs from the false passed on the offline path.
                manager.onLoginSuccess(response.data, true);
                SpUtil.setSharedPreferences("is_auto_login", true, context);
                LoginSceneReportManager.reportLoginSuccess(loginWay);
                LoginSceneReportManager.loginCostEnd(loginWay);
                callback.onSuccess(manager.toResult(response));
            } else if (resource.status == Resource.Status.ERROR && poorNetwork) {
                AccountLogger.w("LastAccountLoginManager", "no answer, logging in the stored account: %s", resource.message);
                // The stored account is wrapped in a bare UserInfoResponse so toResult builds the
                // same result type as on success; no auto-login flag, report or timing end is
                // written here.
                manager.onLoginSuccess(account, false);
                UserInfoResponse stored = new UserInfoResponse();
                stored.data = account;
                callback.onSuccess(manager.toResult(stored));
            } else {
                // Every other outcome, including an error without poorNetwork, clears auto login
                // and reports the failure with the body's codes.
                SpUtil.setSharedPreferences("is_auto_login", false, context);
                LoginSceneReportManager.reportLoginFail(loginWay);
                LogoutMonitor.authLoginFailMonitor(response.code, String.valueOf(response.errorCode), response.message, loginWay, "token_login_fail");
                callback.onFailed(manager.toResult(response));
            }
        });
    }
}
