/*
 * Serves the account history from LoginAccountStore and runs the logins and succession-code
 * requests that need no UI. History reads and deletes go to the store, and token logins for switch
 * and auto login go to LastAccountLoginManager. Succession-code calls go through
 * AccountServerCall, with each password passed through z.j. Create, query and change need the
 * current login token and fail at once without it, while the code login sends code and password
 * with no token. Results come back on the callbacks given, wrapped in TTSuccessionCodeResult or
 * TTUserInfoResult.
 */
package gsdk.library.tt_sdk_account_impl;

import android.app.Activity;

import com.bytedance.retrofit2.Call;
import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.api.AuthorizeApi;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeResult;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;

import gsdk.library.wrapper_utility.z;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/** The account history and the logins that need no screen. */
public class AccountOperationManager {
    /**
     * Each manager has its own store, and all history reads and writes here go through it.
     */
    private final LoginAccountStore store = new LoginAccountStore();

    public void getAccountList(ICallback<List<UserInfoData>> callback) {
        List<UserInfoData> accounts;
        try {
            accounts = store.getLoginAccounts();
        } catch (RuntimeException e) {
            AccountLogger.e("AccountOperationManager", "getAccountList -> %s", e);
            // Failure passes null rather than an error, so the exception reaches only the log.
            callback.onFailed(null);
            return;
        }
        // onSuccess is called outside the try, so an exception from the callback isn't caught and
        // reported as a failed read.
        callback.onSuccess(accounts);
    }

    /** Deleting the latest account (the one logged in) also ends the login. */
    public void deleteAccount(UserInfoData userInfoData, ICallback<Boolean> callback) {
        if (userInfoData == null) {
            // A null account fails with false and deletes nothing.
            callback.onFailed(false);
            return;
        }
        // Checked before the row is deleted, so the comparison sees the history as it was.
        boolean first = LatestLoginInfoManager.isDeleteFirstUserInfo(store.getDao(), userInfoData);
        store.deleteLoginAccount(userInfoData.userId);
        if (first) {
            // Once the logged-in account is gone, the user info, the login flag and the
            // is_auto_login preference are all cleared.
            AccountResponseManager.getInstance().setTTUserInfo(null);
            LatestLoginInfoManager.setGsdkAccountIsLogin(false);
            SpUtil.setSharedPreferences("is_auto_login", false,
                    ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
        }
        // Reported true for any non-null account.
        callback.onSuccess(true);
    }

    public void switchAccount(UserInfoData userInfoData, ICallback<TTUserInfoResult> callback) {
        UserInfoData account = userInfoData;
        // An account without a token is reloaded from the DAO by userId; a null account is passed
        // on as it is.
        if (account != null && account.token == null) {
            // If no row exists, getUserInfo returns null and tokenLogin receives null.
            account = store.getDao().getUserInfo(account.userId);
        }
        LastAccountLoginManager.getInstance().tokenLogin(account, false, callback);
    }

    public void autoLoginWithoutUI(ICallback<TTUserInfoResult> callback, boolean poorNetwork) {
        // poorNetwork is passed straight to tokenLogin along with the store's last account.
        LastAccountLoginManager.getInstance().tokenLogin(store.getLastAccount(), poorNetwork, callback);
    }

    /** A succession code for the current account; it logs the account in with this password. */
    public void createSuccessionCode(String password, ICallback<TTSuccessionCodeResult> callback) {
        String token = AccountServerCall.token();
        if (token == null) {
            callback.onFailed(new TTSuccessionCodeResult(AccountServerCall.notLoginError(), null));
            return;
        }
        successionRequest(AccountServerCall.api().createSuccessionCode(true, successionParams(token, password)), callback);
    }

    public void querySuccessionCode(ICallback<TTSuccessionCodeResult> callback) {
        String token = AccountServerCall.token();
        if (token == null) {
            callback.onFailed(new TTSuccessionCodeResult(AccountServerCall.notLoginError(), null));
            return;
        }
        // Query passes no password, so the params still hold a password key set to z.j(null).
        successionRequest(AccountServerCall.api().querySuccessionCode(true, successionParams(token, null)), callback);
    }

    /** A new code with a new password replaces the old code, which stops logging in. */
    public void changeSuccessionCode(Activity activity, String password, ICallback<TTSuccessionCodeResult> callback) {
        String token = AccountServerCall.token();
        if (token == null) {
            callback.onFailed(new TTSuccessionCodeResult(AccountServerCall.notLoginError(), null));
            return;
        }
        successionRequest(AccountServerCall.api().changeSuccessionCode(true, successionParams(token, password)), callback);
    }

    /** Logs in the account the code was made for; saveAccount puts it first in the history. */
    public void loginNoUIWithSuccessionCode(Activity activity, TTSuccessionCodeInfo codeInfo, boolean saveAccount,
            ICallback<TTUserInfoResult> callback) {
        int userType = UserTypeMapper.getUserType(LoginPlatform.SuccessionCode);
        // Starts from the shared params with a null token, then adds the code and user type; a
        // null codeInfo sends a null code and password instead of failing here.
        Map<String, Object> params = successionParams(null, codeInfo == null ? null : codeInfo.getPassword());
        params.put("succession_code", codeInfo == null ? null : codeInfo.getSuccessionCode());
        params.put("user_type", userType);
        // The same user type goes into the request body and to login, so the two agree.
        AccountServerCall.login(AccountServerCall.api().successionCodeLogin(true, params), userType, saveAccount, callback);
    }

    private static Map<String, Object> successionParams(String token, String password) {
        // A mutable HashMap, so loginNoUIWithSuccessionCode can add keys; it also holds null
        // values such as the missing token.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("password", z.j(password));
        return params;
    }

    private static void successionRequest(Call<AuthorizeApi.ExtraResponse> call, ICallback<TTSuccessionCodeResult> callback) {
        AccountServerCall.enqueue(call, body -> {
            callback.onSuccess(new TTSuccessionCodeResult(new GSDKError(0, "success"),
                    body.data == null ? null : body.data.successionCode));
            // The Kotlin function type expects a Unit result, hence the explicit return from the
            // Java lambda.
            return Unit.INSTANCE;
        }, error -> {
            callback.onFailed(new TTSuccessionCodeResult(error, null));
            return Unit.INSTANCE;
        });
    }
}
