/*
 * Declares the account operations a game calls: login with and without UI, account switching,
 * binding and unbinding, succession and account codes, friend chain, age gate, visitor release and
 * email accounts. Most methods report through a callback, while the boolean getters, getUserInfo
 * and openUserCenter also answer directly. init receives the TTAccountConfig whose platform ids
 * decide which platforms can be used.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.module.database.api.UserInfoData;

import java.util.List;

/** The account service a game calls. */
public interface ITTAccountService {
    void init(TTAccountConfig config);

    void openLoginPanel(Context context, ICallback<TTUserInfoResult> openPanelCallback);

    boolean isLogin();

    TTUserInfo getUserInfo();

    void openSwitchAccountPanel(Context context, ICallback<TTUserInfoResult> openSwitchCallback);

    /**
     * The listener gets each account result together with a context.
     */
    void registerLoginCallback(ILoginStatusListener listener);

    void openVisitorBindPanel(Context context, ICallback<TTUserInfoResult> openBindCallback);

    void loginWithoutUI(Activity activity, int withoutUiType, ICallback<TTUserInfoResult> openPanelCallback);

    void createVisitor(Activity activity, ICallback<TTUserInfoResult> openPanelCallback);

    void getHistoryAccounts(ICallback<List<UserInfoData>> listICallback);

    void deleteHistoryAccount(UserInfoData userInfoData, ICallback<Boolean> listICallback);

    void switchAccountWithoutUI(UserInfoData userInfoData, ICallback<TTUserInfoResult> iCallback);

    boolean isAutoLogin();

    void autoLoginWithoutUI(ICallback<TTUserInfoResult> openPanelWithOutUICallback);

    void autoLoginWithPoorNetwork(ICallback<TTUserInfoResult> openPanelWithOutUICallback);

    void authBindWithoutUI(Context context, int bindType, String jsonParams, ICallback<TTUserInfoResult> callback);

    void unBindWithoutUI(Context context, int unBindType, ICallback<TTUserInfoResult> callback);

    void createSuccessionCode(String password, ICallback<TTSuccessionCodeResult> callback);

    /**
     * codeInfo may be null, as its annotation allows.
     */
    void loginNoUIWithSuccessionCode(Activity activity, @Nullable TTSuccessionCodeInfo codeInfo, ICallback<TTUserInfoResult> callback);

    /**
     * taskTicket is an int, like the ticket the bind screen appends to its rebind scene.
     */
    void forceRebindWithoutUI(Context context, int bindType, int taskTicket, ICallback<TTUserInfoResult> callback);

    void querySuccessionCode(ICallback<TTSuccessionCodeResult> callback);

    void changeSuccessionCode(Activity activity, String password, ICallback<TTSuccessionCodeResult> callback);

    void loginWithToken(Activity activity, ICallback<TTUserInfoResult> callback);

    void lastAccountLogin(ICallback<TTUserInfoResult> callback);

    void connectAccount(Activity activity, int connectType, ICallback<TTUserInfoResult> callback);

    /**
     * Unlike the other open calls, this one returns an int as well as reporting through the
     * callback.
     */
    int openUserCenter(Context context, ICallback<TTUserInfoResult> callback);

    void realNameVerify(Context context, int channel, ICallback<TTUserInfoResult> callback);

    boolean isFirstLogin();

    void setupFacebookAutoEnabled(boolean isAutoEnabled);

    void hasOpenFriendChainPermission(int platformId, ICallback<ChainPermissionResponse> callback);

    void showFriendChainInfo(int platformId, boolean needOpen, ICallback<FriendChainInfoResponse> callback);

    /**
     * Answers at once, whereas judgeAgeGate answers through a callback.
     */
    boolean queryAgeGateStatus();

    void modifyAgeGateStatus(boolean isOpen);

    /**
     * The callback gives whether the gate must be shown and the recorded age, or -1 when none is
     * recorded.
     */
    void judgeAgeGate(IAccountAgeGateCallback callback);

    /**
     * The callback gives the age worked out from the entered birth date and whether that age
     * passes.
     */
    void ageGate(Activity activity, IAgeGateCallback callback);

    void releaseGuest(ICallback<ReleaseGuestResult> callback);

    void createAccountCode(String accountPassword, ICallback<TTAccountCodeResult> callback);

    void queryAccountCode(ICallback<TTAccountCodeResult> callback);

    /**
     * oldAccountPassword may be null, as its annotation allows.
     */
    void modifyAccountPassword(Activity activity, @Nullable String oldAccountPassword, String newAccountPassword, ICallback<TTAccountCodeResult> callback);

    void accountCodeLogin(Activity activity, String accountCode, String accountPassword, ICallback<TTUserInfoResult> callback);

    void afterLogout(Context context);

    void emailLogin(Activity activity, String email, String emailPassword, ICallback<TTUserInfoResult> callback);

    /**
     * The email calls that do not log a user in report only a GSDKError through their callback.
     */
    void emailSendCode(Activity activity, String email, int emailType, ICallback<GSDKError> callback);

    void emailRegisterAccount(Activity activity, String email, String emailPassword, String emailVerificationCode, ICallback<GSDKError> callback);

    void emailResetPassword(Activity activity, String email, String emailPassword, String emailVerificationCode, ICallback<GSDKError> callback);
}
