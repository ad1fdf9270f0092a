/*
 * Keeps the process-wide current user in one volatile field and feeds platform authorizations and
 * account server answers into it. authorizeCallback passes a platform result to accountRequest,
 * which picks login, bind or forced rebind from the scene and the current user, sends LOADING,
 * then hands the call to request. request turns every outcome into a UserInfoResponse, with
 * unanswered calls built by networkError. onLoginSuccess stores the adapted user and tells the
 * config service, and toResult converts any response into the game-facing TTUserInfoResult.
 */
package gsdk.library.tt_sdk_account_impl;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.net.IRetrofitService;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.api.AccountManagementApi;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping;

import java.util.HashMap;
import java.util.Map;

import gsdk.library.wrapper_account.AuthError;
import gsdk.library.wrapper_account.AuthResultCallback;
import gsdk.library.wrapper_account.PassportUserInfo;
import gsdk.library.wrapper_account.PlatformAuthorizer;

/**
 * Holds the current user and turns account server answers and platform authorizations into it.
 * Scenes of authorizeCallback: SCENE_LOGIN (or null), SCENE_BIND, SCENE_CONNECT (bind when someone
 * is logged in, else login) and SCENE_REBIND followed by the task ticket.
 */
public class AccountResponseManager {
    public static final String SCENE_LOGIN = "login";
    public static final String SCENE_BIND = "bind";
    public static final String SCENE_CONNECT = "connect";
    /**
     * A prefix, not a whole scene: accountRequest strips it and sends the rest as the ticket, so
     * "rebind:abc" rebinds with ticket "abc".
     */
    public static final String SCENE_REBIND = "rebind:";
    /**
     * Also used by the age gate dialog when it is closed without an answer.
     */
    public static final int CODE_CANCEL = -102801;
    /**
     * Fallback when the platform code is missing, not numeric, or above -100000.
     */
    public static final int CODE_AUTH_FAIL = -100001;
    /**
     * Goes into code, while errorCode carries -3000 beside it.
     */
    public static final int CODE_NETWORK = -103001;

    private static final AccountResponseManager INSTANCE = new AccountResponseManager();
    /**
     * Volatile so a user set from a network callback is seen by other threads without locking;
     * isLogin treats null or a user id of 0 as logged out.
     */
    private volatile TTUserInfo ttUserInfo;

    public static AccountResponseManager getInstance() {
        return INSTANCE;
    }

    public TTUserInfo getTTUserInfo() {
        return ttUserInfo;
    }

    public void setTTUserInfo(TTUserInfo ttUserInfo) {
        this.ttUserInfo = ttUserInfo;
    }

    /**
     * Returns null only for null input; guest is true only for UserTypeMapper.VISITOR, and
     * loginWay is derived from the same user type.
     */
    public TTUserInfo adapt(UserInfoData data) {
        if (data == null) {
            return null;
        }
        TTUserInfo info = new TTUserInfo();
        info.setUserId(data.userId);
        info.setTtUserId(data.ttUserId);
        info.setUserType(data.userType);
        info.setToken(data.token);
        info.setNickname(data.nickname);
        info.setLoginWay(UserTypeMapper.getPlatformNameByUserType(data.userType));
        info.setGuest(data.userType == UserTypeMapper.VISITOR);
        return info;
    }

    /** The passport login as account server credentials: its user id and session key. */
    public UserInfoData adaptPassport(PassportUserInfo passportUserInfo) {
        UserInfoData data = new UserInfoData();
        // A null passport yields an empty UserInfoData rather than null; only a present passport
        // is marked EMAIL.
        if (passportUserInfo != null) {
            data.ttUserId = passportUserInfo.userId;
            data.token = passportUserInfo.sessionKey;
            data.userType = UserTypeMapper.EMAIL;
        }
        return data;
    }

    /** Makes the answered user the current one; saveAccount also puts it first in the history. */
    public void onLoginSuccess(UserInfoData data, boolean saveAccount) {
        // data must not be null: adapt would accept it, but data.userType is read a few lines
        // below.
        setTTUserInfo(adapt(data));
        LatestLoginInfoManager.setGsdkAccountIsLogin(true);
        // Without the config service the login still counts; only the login way and the logging-in
        // flag stay unset.
        IGameSdkConfigService config = ModuleManager.INSTANCE.getService(IGameSdkConfigService.class);
        if (config != null) {
            config.setLoginWay(UserTypeMapper.getPlatformNameByUserType(data.userType));
            config.setIsLogining(false);
        }
        if (saveAccount) {
            new LoginAccountStore().saveLoginAccount(data);
        }
    }

    /**
     * Errors are reported as a SUCCESS resource holding a failed response, so listeners read every
     * outcome from the response code, as they do for server answers.
     */
    public AuthResultCallback authorizeCallback(Activity activity, LoginPlatform platform,
            AuthCallbacks.Callback authCallback, String bindScene, boolean isNeedSecCaptcha) {
        return new AuthResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Bundle.getString gives null for a missing key, so an authorizer that omits uid
                // or token sends nulls to the server.
                accountRequest(UserTypeMapper.getUserType(platform), bundle.getString(PlatformAuthorizer.KEY_UID),
                        bundle.getString(PlatformAuthorizer.KEY_TOKEN), bindScene, authCallback);
            }

            @Override
            public void onError(AuthError authError) {
                // Stays CODE_AUTH_FAIL when the platform code is null or not numeric, since
                // parseInt then throws NumberFormatException, a RuntimeException.
                int platformCode = CODE_AUTH_FAIL;
                try {
                    platformCode = Integer.parseInt(authError.platformErrorCode);
                } catch (RuntimeException ignored) {
                }
                UserInfoResponse response = new UserInfoResponse();
                // Cancel wins; otherwise a code of -100000 or below passes through. Example:
                // "-100250" stays -100250, while "500" becomes -100001 and errorCode keeps 500.
                response.code = authError.isCancel ? CODE_CANCEL : platformCode <= -100000 ? platformCode : CODE_AUTH_FAIL;
                response.message = authError.platformErrorMsg;
                response.errorCode = response.detailErrorCode = platformCode;
                response.errorMsg = response.detailErrorMsg = authError.platformErrorMsg;
                authCallback.onResult(Resource.success(response));
            }
        };
    }

    /** Logs in or binds (by scene) the platform account uid with its token on the account server. */
    public void accountRequest(int userType, String uid, String accessToken, String scene, AuthCallbacks.Callback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_type", userType);
        params.put("uid", uid);
        params.put("access_token", accessToken);
        TTUserInfo current = getTTUserInfo();
        // Matched by prefix, so any ticket text may follow it.
        boolean rebind = scene != null && scene.startsWith(SCENE_REBIND);
        // Connect binds only when a user with a non-zero id is current, otherwise it logs in;
        // rebind and bind always bind.
        boolean bind = rebind || SCENE_BIND.equals(scene)
                || (SCENE_CONNECT.equals(scene) && current != null && current.getUserId() != 0);
        // The current token tells the server which account receives the binding; with no current
        // user the bind goes without it.
        if (bind && current != null) {
            params.put("token", current.getToken());
        }
        if (rebind) {
            params.put("ticket", scene.substring(SCENE_REBIND.length()));
        }
        // LOADING is sent before the call is built and queued, so listeners see it before any
        // result from request.
        callback.onResult(Resource.loading(null));
        AccountManagementApi api = api();
        // Rebind is checked before bind, and login is the fallback.
        request(rebind ? api.forceRebind(true, params) : bind ? api.bind(true, params) : api.authLogin(true, params), callback);
    }

    /**
     * Builds a new client and API object on every call.
     */
    public static AccountManagementApi api() {
        return ModuleManager.INSTANCE.getService(IRetrofitService.class)
                .createNewRetrofit(ChannelConstants.BSDK_SERVER_URL).create(AccountManagementApi.class);
    }

    /**
     * Runs the call; a server error keeps its own code in errorCode and gets the SDK's code in code,
     * no answer gives CODE_NETWORK with -3000.
     */
    public static void request(Call<UserInfoResponse> call, AuthCallbacks.Callback callback) {
        call.enqueue(new Callback<UserInfoResponse>() {
            @Override
            public void onResponse(Call<UserInfoResponse> c, SsResponse<UserInfoResponse> response) {
                UserInfoResponse body = response == null ? null : response.body();
                if (body == null) {
                    String msg = "HTTP " + (response == null ? -1 : response.code());
                    callback.onResult(Resource.error(msg, networkError(msg)));
                    return;
                }
                // Only failed answers are rewritten; the raw code and message must be copied
                // before convertServerErrorCode overwrites code.
                if (body.code != 0) {
                    body.errorCode = body.detailErrorCode = body.code;
                    body.errorMsg = body.detailErrorMsg = body.message;
                    body.code = ServerErrorCodeMapping.convertServerErrorCode(body.code);
                }
                callback.onResult(Resource.success(body));
            }

            @Override
            public void onFailure(Call<UserInfoResponse> c, Throwable t) {
                // String.valueOf turns a null throwable or message into the text "null".
                String msg = String.valueOf(t == null ? null : t.getMessage());
                callback.onResult(Resource.error(msg, networkError(msg)));
            }
        });
    }

    public static UserInfoResponse networkError(String msg) {
        UserInfoResponse response = new UserInfoResponse();
        response.code = CODE_NETWORK;
        response.message = msg;
        response.errorCode = response.detailErrorCode = -3000;
        response.errorMsg = response.detailErrorMsg = msg;
        return response;
    }

    /** The game's view of an answer: the user on code 0, else the error alone. */
    public TTUserInfoResult toResult(UserInfoResponse response) {
        // A null response becomes SERVER_ERROR; a code-0 response with no data gives a result with
        // null data.
        TTUserInfoResult result = new TTUserInfoResult();
        if (response == null) {
            result.gsdkError = new GSDKError(ServerErrorCodeMapping.SERVER_ERROR, "no answer");
        } else if (response.code == 0) {
            result.data = adapt(response.data);
            result.gsdkError = new GSDKError(0, "success");
        } else {
            // Keeps both the mapped code and message and the server's errorCode and errorMsg
            // copied in request.
            result.gsdkError = new GSDKError(response.code, response.message, response.errorCode, response.errorMsg);
        }
        return result;
    }
}
