/*
 * Implements the account service as a dispatcher between the game and the account screens and
 * managers. Activity-based flows store the caller's callback in a field and launch LoginActivity
 * or AccountManagementActivity with intent extras. Their results come back as LoginStatusEvent
 * objects on the default EventBus, and onEvent routes each event type to its stored field and then
 * clears it. Other calls pass their callback straight to a manager or singleton and keep no state
 * here. init has to run first: it subscribes this instance to the bus, copies the config into
 * static settings and, in the main process, sets up the passport and token libraries.
 */
package com.bytedance.ttgame.sdk.module.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.util.CountDownTimer;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.accountmanage.ui.AccountManagementActivity;
import com.bytedance.ttgame.sdk.module.account.api.ChainPermissionResponse;
import com.bytedance.ttgame.sdk.module.account.api.FriendChainInfoResponse;
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback;
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback;
import com.bytedance.ttgame.sdk.module.account.api.ILoginStatusListener;
import com.bytedance.ttgame.sdk.module.account.api.ITTAccountService;
import com.bytedance.ttgame.sdk.module.account.api.LoginStatusEvent;
import com.bytedance.ttgame.sdk.module.account.api.ReleaseGuestResult;
import com.bytedance.ttgame.sdk.module.account.api.SdkUserInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTAccountCodeResult;
import com.bytedance.ttgame.sdk.module.account.api.TTAccountConfig;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeResult;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils;

import gsdk.library.tt_sdk_account_impl.AccountConfigProvider;
import gsdk.library.tt_sdk_account_impl.AccountCodeManager;
import gsdk.library.tt_sdk_account_impl.EmailLoginManager;
import gsdk.library.tt_sdk_account_impl.FriendChainManager;
import gsdk.library.tt_sdk_account_impl.LastAccountLoginManager;
import gsdk.library.tt_sdk_account_impl.VisitorCompatHelper;
import gsdk.library.tt_sdk_account_impl.ReleaseGuestManager;
import gsdk.library.tt_sdk_account_impl.AccountEventTracker;
import gsdk.library.tt_sdk_account_impl.AccountLogger;
import gsdk.library.tt_sdk_account_impl.PlatformNameUtils;
import gsdk.library.tt_sdk_account_impl.BsdkLoginLauncher;
import gsdk.library.tt_sdk_account_impl.AccountConstants;
import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.tt_sdk_account_impl.AccountOperationManager;
import gsdk.library.tt_sdk_account_impl.AgeGateNoUIManager;
import gsdk.library.tt_sdk_account_impl.AgeGateUIManager;
import gsdk.library.tt_sdk_account_impl.UserTypeMapper;
import gsdk.library.wrapper_account.PassportAccount;
import gsdk.library.wrapper_account.PassportAccountStore;
import gsdk.library.wrapper_account.IGoogleAccountService;
import gsdk.library.wrapper_account.ServiceManager;
import gsdk.library.wrapper_account.PassportSdk;
import gsdk.library.wrapper_account.TokenConfig;
import gsdk.library.wrapper_account.TokenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this class and its
 * members.
 */
@Keep
public class TTAccountService implements ITTAccountService {
    private static final String TAG = "TTAccountService";
    /**
     * Listeners are held weakly, so registering one does not keep it alive. Collected entries stay
     * in the list and are skipped when notifying. Nothing de-duplicates, so a listener registered
     * twice is notified twice.
     */
    private List<WeakReference<ILoginStatusListener>> mLoginListenersRef = new ArrayList<>();
    /**
     * Set by openLoginPanel and answered once by event type 1. It is package-private, so other
     * classes in this package can read or replace it.
     */
    ICallback<TTUserInfoResult> openPanelCallback;
    /**
     * Set by openSwitchAccountPanel and answered by event type 2, with a cancel code remapped to 2
     * before onFailed.
     */
    ICallback<TTUserInfoResult> openSwitchCallback;
    /**
     * Set by connectAccount and answered by event type 8.
     */
    private ICallback<TTUserInfoResult> connectCallback;
    /**
     * Answered by onEvent(SdkUserInfo): code 0 goes to onSuccess, any other code to onFailed. That
     * handler does not clear it.
     */
    private ICallback<SdkUserInfo> openActivateCodePanelCallback;
    /**
     * Set by openVisitorBindPanel and answered by event type 3. It is kept across events while
     * AccountConstants.Settings.multiBindStatus is true.
     */
    ICallback<TTUserInfoResult> openBindCallback;

    /**
     * Shared by loginWithoutUI, createVisitor and loginWithToken, and answered by event type 6. A
     * second call before the first result replaces the earlier callback, so only the most recent
     * caller hears back.
     */
    ICallback<TTUserInfoResult> openPanelWithOutUICallback;
    /**
     * Set by authBindWithoutUI and answered once by event type 7.
     */
    private ICallback<TTUserInfoResult> authBindWithUICallback;
    /**
     * Set by unBindWithoutUI and answered once by event type 10.
     */
    private ICallback<TTUserInfoResult> unBindWithUICallback;
    /**
     * Set by forceRebindWithoutUI and answered once by event type 11.
     */
    private ICallback<TTUserInfoResult> forceRebindWithUICallback;

    /**
     * A 60-second guard that keeps isLogining set while the auto-login panel is open. It is null
     * when no guard is running.
     */
    private CountDownTimer countDownTimer;

    /**
     * The isRegistered check makes repeated init calls safe for the bus, because greenrobot
     * EventBus throws when the same subscriber registers twice. Without this registration, none of
     * the stored callbacks would ever be answered.
     */
    @Override
    public void init(TTAccountConfig config) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A null config leaves every static setting at its earlier value. The rest of init still
        // runs.
        if (config != null) {
            AccountConstants.Settings.sGoogleAppId = config.getGoogleAppId();
            AccountConstants.Settings.sGoogleWebAppId = config.getGoogleWebAppId();
            AccountConstants.Settings.sLineChannelId = config.getLineChannelId();
            AccountConstants.Settings.facebookPlatFormId = config.getFacebookPlatFormId();
            AccountConstants.Settings.linePlatFormId = config.getLinePlatFormId();
            AccountConstants.Settings.googlePlatFormId = config.getGooglePlatFormId();
            AccountConstants.Settings.twitterPlatFormId = config.getTwitterPlatFormId();
            AccountConstants.Settings.sTwitterKey = config.getTwitterKey();
            AccountConstants.Settings.sTwitterSecret = config.getTwitterSecret();
            AccountConstants.Settings.sort = config.getSort();
            AccountConstants.Settings.kakaoTalkPlatFormId = config.getKakaoPlatFormId();
            AccountConstants.Settings.vkPlatFormId = config.getVkPlatFormId();
            AccountConstants.Settings.facebook_friend_permission = config.isFacebook_friend_permission();
            AccountConstants.Settings.tiktokPlatFormId = config.getTiktokPlatFormId();
            AccountConstants.Settings.tiktokKey = config.getTiktokKey();
            AccountConstants.Settings.loginPanelCanBeClosed = config.isLoginPanelCanBeClosed();
        }

        // Only the main process initializes the passport SDK, the passport sync and the token
        // manager. Other processes get the bus subscription and the settings only.
        boolean isMainProcess = ProcessUtils.isInMainProcess(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
        if (isMainProcess) {
            PassportSdk.init(new AccountConfigProvider(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext()));
            // Runs after PassportSdk.init in the same branch. Its own preference flag limits it to
            // one run per install.
            syncAccountInfoToPassport();
            List<String> hostList = new ArrayList<>();
            hostList.add(ChannelConstants.getTokenHosts());
            // The update interval is 10*60*1000 = 600,000 ms, which is ten minutes. Token signing
            // is on, and the host list holds the single host returned by
            // ChannelConstants.getTokenHosts().
            TokenConfig configSettings = new TokenConfig().
                    setUpdateInterval(10*60*1000L).
                    setTokenSign(true).
                    addHostList(hostList);
            TokenManager.initialize(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), configSettings);
            VisitorCompatHelper.compatOldVersionVisitor();
        }
    }

    /**
     * The duplicate guard applies only when the auto-login flag is set. Then, if a login is
     * already in progress, the call returns without opening the panel or storing the new callback,
     * so the earlier caller stays the one answered. Without auto-login, every call opens the panel
     * and replaces the callback.
     */
    @Override
    public void openLoginPanel(Context context, ICallback<TTUserInfoResult> openPanelCallback) {
        AccountLogger.d(TAG, "openLoginPanel");
        if (isAutoLogin()) { //防止重复打开登录面板
            if (ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining()) {
                AccountLogger.d(TAG, "openLoginPanel -> duplicate openLoginPanel operation");
                return;
            }

            // The flag is set before the timer starts. Something else is expected to clear it when
            // the login ends; otherwise the timer clears it after 60 seconds.
            ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setIsLogining(true);

            // An older timer left running could later fire onFinish, clear isLogining early and
            // null out the new timer field. Cancelling it first avoids that.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                AccountLogger.d(TAG, "openLoginPanel -> cancel last countDownTimer, object:%s", countDownTimer);
            }

            // Counts down 60,000 ms with a tick every 1,000 ms. Each tick checks whether the login
            // flag has been cleared.
            countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(60), TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // For example, if the login finishes at 5 s and isLogining becomes false, the
                    // next tick, about 6 s in, cancels this timer and nulls the field.
                    if (!ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining()) {
                        if (TTAccountService.this.countDownTimer != null) {
                            TTAccountService.this.countDownTimer.cancel();
                            TTAccountService.this.countDownTimer = null;
                        }
                        AccountLogger.d(TAG, "CountDownTimer -> onTick -> countDownTimer cancel, leftTime:%s, object:%s", millisUntilFinished, this);
                    }
                }

                @Override
                public void onFinish() {
                    ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setIsLogining(false);
                    TTAccountService.this.countDownTimer = null;
                    AccountLogger.d(TAG, "CountDownTimer -> onFinish -> countDownTimer finish, object:%s", this);
                }
            };
            if (countDownTimer != null) {
                countDownTimer.start();
                AccountLogger.d(TAG, "openLoginPanel -> start countDownTimer, object:%s", countDownTimer);
            }
        }
        // The callback is stored after the launch. A later call replaces it, so the type 1 event
        // answers only the latest stored caller.
        context.startActivity(new Intent(context, LoginActivity.class));
        this.openPanelCallback = openPanelCallback;
    }

    /**
     * Logged in means a cached user info exists and its user id is non-zero; an id of 0 counts as
     * no user.
     */
    @Override
    public boolean isLogin() {
        TTUserInfo ttUserInfo = AccountResponseManager.getInstance().getTTUserInfo();

        return ttUserInfo != null && 0 != ttUserInfo.getUserId();
    }

    /**
     * Returns the cached object from AccountResponseManager without refreshing it, and may be null
     * before any login.
     */
    @Override
    public TTUserInfo getUserInfo() {
        return AccountResponseManager.getInstance().getTTUserInfo();
    }

    /**
     * Reuses LoginActivity with the is_switch extra. There is no duplicate guard, and the result
     * arrives as event type 2.
     */
    @Override
    public void openSwitchAccountPanel(Context context, ICallback<TTUserInfoResult> openSwitchCallback) {
        AccountLogger.d(TAG, "openSwitchAccountPanel()");
        this.openSwitchCallback = openSwitchCallback;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("is_switch", true);
        context.startActivity(intent);
    }

    /**
     * Null listeners are ignored. The list is recreated if it was set to null.
     */
    @Override
    public void registerLoginCallback(ILoginStatusListener listener) {
        if (listener == null) {
            return;
        }
        if (mLoginListenersRef == null) {
            mLoginListenersRef = new ArrayList<>();
        }
        mLoginListenersRef.add(new WeakReference<ILoginStatusListener>(listener));
    }

    /**
     * Opens AccountManagementActivity with no extras. The result arrives as event type 3.
     */
    @Override
    public void openVisitorBindPanel(Context context, ICallback<TTUserInfoResult> openBindCallback) {
        this.openBindCallback = openBindCallback;
        Intent intent = new Intent(context, AccountManagementActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets the login type to "home" and passes withoutUiType through to LoginActivity. The result
     * arrives as event type 6 in openPanelWithOutUICallback.
     */
    @Override
    public void loginWithoutUI(Activity activity, int withoutUiType, ICallback<TTUserInfoResult> openPanelCallback) {
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginType("home");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("is_without_ui", true);
        intent.putExtra("without_ui_type", withoutUiType);
        activity.startActivity(intent);
        this.openPanelWithOutUICallback = openPanelCallback;
    }

    /**
     * Same path as loginWithoutUI, but the type is fixed to UserTypeMapper.VISITOR and
     * is_create_visitor is added. Because the callback field is shared, this replaces any pending
     * loginWithoutUI callback.
     */
    @Override
    public void createVisitor(Activity activity, ICallback<TTUserInfoResult> openPanelCallback) {
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginType("home");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("is_without_ui", true);
        intent.putExtra("without_ui_type", UserTypeMapper.VISITOR);
        intent.putExtra("is_create_visitor", true);
        activity.startActivity(intent);
        this.openPanelWithOutUICallback = openPanelCallback;
    }

    /**
     * A fresh AccountOperationManager is made per call, so this class keeps no state for history,
     * delete or switch operations.
     */
    @Override
    public void getHistoryAccounts(ICallback<List<UserInfoData>> listICallback) {
        new AccountOperationManager().getAccountList(listICallback);
    }

    @Override
    public void deleteHistoryAccount(UserInfoData userInfoData, ICallback<Boolean> listICallback) {
        new AccountOperationManager().deleteAccount(userInfoData, listICallback);
    }

    /**
     * The callback goes straight to the manager and is not stored, so LoginStatusEvent routing
     * here does not involve it.
     */
    @Override
    public void switchAccountWithoutUI(UserInfoData userInfoData,
                                       ICallback<TTUserInfoResult> iCallback) {
        new AccountOperationManager().switchAccount(userInfoData, iCallback);
    }

    /**
     * Reads the "is_auto_login" preference, which defaults to false. If the app context is null it
     * returns false without reading preferences.
     */
    @Override
    public boolean isAutoLogin() {
        if (ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext() != null) {
            return SpUtil.getSharedPreferences("is_auto_login", ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), false);
        }
        return false;
    }

    /**
     * Login type "auto". The only difference from autoLoginWithPoorNetwork is the false flag
     * passed to the manager. The callback is handed over directly rather than stored in a field.
     */
    @Override
    public void autoLoginWithoutUI(ICallback<TTUserInfoResult> openPanelWithOutUICallback) {
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginType("auto");
        new AccountOperationManager().autoLoginWithoutUI(openPanelWithOutUICallback, false);
    }

    /**
     * Same as autoLoginWithoutUI except the manager receives true as its flag.
     */
    @Override
    public void autoLoginWithPoorNetwork(ICallback<TTUserInfoResult> openPanelWithOutUICallback) {
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginType("auto");
        new AccountOperationManager().autoLoginWithoutUI(openPanelWithOutUICallback, true);
    }

    /**
     * The result arrives as event type 7. The is_in_bind_process extra is true here and false in
     * unBindWithoutUI.
     */
    @Override
    public void authBindWithoutUI(Context context, int bindType, String jsonParams, ICallback<TTUserInfoResult> callback) {
        this.authBindWithUICallback = callback;

        Intent intent = new Intent(context, AccountManagementActivity.class);
        intent.putExtra("is_without_ui", true);
        intent.putExtra("without_ui_type", bindType);
        intent.putExtra("is_in_bind_process", true);

        // 17: email binding, credentials come from the JSON parameters
        if (bindType == UserTypeMapper.EMAIL && !TextUtils.isEmpty(jsonParams)) {
            // Keys missing from the JSON become empty strings. For example, {"email_password":"x"}
            // gives an email of "" and a password of "x". Malformed JSON is printed, and the
            // activity still launches without the email extras.
            try {
                JSONObject jsonObject = new JSONObject(jsonParams);
                intent.putExtra("email", jsonObject.optString("email", ""));
                intent.putExtra("email_password", jsonObject.optString("email_password", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        context.startActivity(intent);
    }

    /**
     * The unbind type travels under its own extra key, separate from without_ui_type. The result
     * arrives as event type 10.
     */
    @Override
    public void unBindWithoutUI(Context context, int unBindType, ICallback<TTUserInfoResult> callback) {
        this.unBindWithUICallback = callback;

        Intent intent = new Intent(context, AccountManagementActivity.class);
        intent.putExtra("is_without_ui", true);
        intent.putExtra("without_ui_unbind_type", unBindType);
        intent.putExtra("is_in_bind_process", false);
        context.startActivity(intent);
    }

    /**
     * Plain delegation; nothing is stored here.
     */
    @Override
    public void createSuccessionCode(String password, ICallback<TTSuccessionCodeResult> callback) {
        new AccountOperationManager().createSuccessionCode(password, callback);
    }

    /**
     * codeInfo may be null and is passed on as is, together with a true flag. The login type is
     * set to "home" first.
     */
    @Override
    public void loginNoUIWithSuccessionCode(Activity activity, @Nullable TTSuccessionCodeInfo codeInfo, ICallback<TTUserInfoResult> callback) {
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginType("home");
        new AccountOperationManager().loginNoUIWithSuccessionCode(activity, codeInfo, true, callback);
    }

    /**
     * The task ticket is sent under "without_ui_force_rebind" next to the rebind type. The result
     * arrives as event type 11.
     */
    @Override
    public void forceRebindWithoutUI(Context context, int bindType, int taskTicket, ICallback<TTUserInfoResult> callback) {
        this.forceRebindWithUICallback = callback;
        Intent intent = new Intent(context, AccountManagementActivity.class);
        intent.putExtra("is_without_ui", true);
        intent.putExtra("without_ui_force_rebind_type", bindType);
        intent.putExtra("without_ui_force_rebind", taskTicket);
        intent.putExtra("is_in_rebind_process", true);
        context.startActivity(intent);
    }

    @Override
    public void querySuccessionCode(ICallback<TTSuccessionCodeResult> callback) {
        new AccountOperationManager().querySuccessionCode(callback);
    }

    @Override
    public void changeSuccessionCode(Activity activity, String password, ICallback<TTSuccessionCodeResult> callback) {
        new AccountOperationManager().changeSuccessionCode(activity, password, callback);
    }

    /**
     * The activity argument is not passed on. The callback goes into the shared no-UI field, so
     * its result arrives as event type 6 and it replaces any pending loginWithoutUI or
     * createVisitor callback.
     */
    @Override
    public void loginWithToken(Activity activity,
                               ICallback<TTUserInfoResult> callback) {
        BsdkLoginLauncher.startToBsdkLogin();
        this.openPanelWithOutUICallback = callback;
    }

    /**
     * The callback is passed straight to the singleton and is not stored here.
     */
    @Override
    public void lastAccountLogin(ICallback<TTUserInfoResult> callback) {
        LastAccountLoginManager.getInstance().lasterAccountLogin(callback);
    }

    /**
     * Launches LoginActivity in connect mode with the given auth type. The result arrives as event
     * type 8.
     */
    @Override
    public void connectAccount(Activity activity, int connectType, ICallback<TTUserInfoResult> callback) {
        this.connectCallback = callback;

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("is_connect_account", true);
        intent.putExtra("connect_auth_type", connectType);
        activity.startActivity(intent);
    }

    @Override
    public int openUserCenter(Context context, ICallback<TTUserInfoResult> callback) {
        return 0;
    }

    @Override
    public void realNameVerify(Context context, int channel, ICallback<TTUserInfoResult> callback) {

    }

    /**
     * With greenrobot's default thread mode, this runs on the thread that posted the event.
     * Listeners are notified first for every non-null event, whatever its type and whether or not
     * a callback is waiting. Event types without a case here reach only the listeners.
     */
    @Subscribe
    public void onEvent(LoginStatusEvent event) {
        if (event == null) {
            return;
        }
        notifyLogined(event.getUserInfo());
        switch (event.getEventType()) {
            // Every case counts as success only when the result, its data and its error are all
            // non-null and the error code is 0. Anything else goes to onFailed, which may receive
            // null.
            case 1://openPanel
                // Returning here skips the rest of the switch. Because nothing follows the switch,
                // this behaves like break.
                if (openPanelCallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    openPanelCallback.onSuccess(event.getUserInfo());
                } else {
                    openPanelCallback.onFailed(event.getUserInfo());
                }


                // Clearing after answering makes each stored callback fire at most once per
                // request.
                openPanelCallback = null;
                break;
            case 2://switchAccount
                if (openSwitchCallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    openSwitchCallback.onSuccess(event.getUserInfo());
                } else {
                    // Only types 2 and 3 remap a cancel. AccountResponseManager.CODE_CANCEL is
                    // replaced on the event's own object by a GSDKError with code 2. Listeners
                    // were notified before this change and saw the original code.
                    if (event.getUserInfo() != null &&
                            event.getUserInfo().gsdkError != null &&
                            event.getUserInfo().gsdkError.getCode() == AccountResponseManager.CODE_CANCEL) {
                        event.getUserInfo().gsdkError = new GSDKError(2, "");
                    }
                    openSwitchCallback.onFailed(event.getUserInfo());
                }


                openSwitchCallback = null;
                break;
            case 8://connect
                if (connectCallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    connectCallback.onSuccess(event.getUserInfo());
                } else {
                    connectCallback.onFailed(event.getUserInfo());
                }


                connectCallback = null;
                break;
            case 3://openPanelBind
                if (openBindCallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    openBindCallback.onSuccess(event.getUserInfo());
                } else {
                    if (event.getUserInfo() != null &&
                            event.getUserInfo().gsdkError != null &&
                            event.getUserInfo().gsdkError.getCode() == AccountResponseManager.CODE_CANCEL) {
                        event.getUserInfo().gsdkError = new GSDKError(2, "");
                    }
                    openBindCallback.onFailed(event.getUserInfo());
                }

                /**
                 * 用于多账号绑定，绑定过程中保留openBindCallback
                 */
                if (!AccountConstants.Settings.multiBindStatus) {
                    // When no multi-bind is in progress, the callback is cleared like in the other
                    // cases.
                    openBindCallback = null;
                }
                break;
            case 6://loginWithoutUI
                if (openPanelWithOutUICallback == null)
                    return;

                // Type 6 serves loginWithoutUI, createVisitor and loginWithToken alike, since they
                // share one field.
                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    openPanelWithOutUICallback.onSuccess(event.getUserInfo());
                } else {
                    openPanelWithOutUICallback.onFailed(event.getUserInfo());
                }


                openPanelWithOutUICallback = null;
                break;
            case 7://authBindWithoutUI
                if (authBindWithUICallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    authBindWithUICallback.onSuccess(event.getUserInfo());
                } else {
                    authBindWithUICallback.onFailed(event.getUserInfo());
                }


                authBindWithUICallback = null;
                break;
            case 10://unBindWithoutUI
                if (unBindWithUICallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    unBindWithUICallback.onSuccess(event.getUserInfo());
                } else {
                    unBindWithUICallback.onFailed(event.getUserInfo());
                }


                unBindWithUICallback = null;
                break;
            case 11://forceRebindWithoutUI
                if (forceRebindWithUICallback == null)
                    return;

                if (event.getUserInfo() != null &&
                        event.getUserInfo().data != null &&
                        event.getUserInfo().gsdkError != null &&
                        event.getUserInfo().gsdkError.getCode() == 0) {
                    forceRebindWithUICallback.onSuccess(event.getUserInfo());
                } else {
                    forceRebindWithUICallback.onFailed(event.getUserInfo());
                }


                forceRebindWithUICallback = null;
                break;
        }
    }

    @Subscribe
    public void onEvent(SdkUserInfo sdkUserInfo) {

        if (openActivateCodePanelCallback != null) {
            if (sdkUserInfo.getCode() == 0) {
                openActivateCodePanelCallback.onSuccess(sdkUserInfo);
            } else {
                openActivateCodePanelCallback.onFailed(sdkUserInfo);
            }
        }

    }


    /**
     * Walks the list by index and passes null as the first argument. An exception from one
     * listener is printed and does not stop the others. Collected references are skipped but never
     * removed.
     */
    private void notifyLogined(TTUserInfoResult userInfo) {
        if (mLoginListenersRef != null && mLoginListenersRef.size() > 0) {
            for (int i = 0; i < mLoginListenersRef.size(); i++) {
                WeakReference<ILoginStatusListener> listenerRef = mLoginListenersRef.get(i);
                if (listenerRef != null) {
                    ILoginStatusListener listener = listenerRef.get();
                    if (listener != null) {
                        try {
                            listener.onLogin(null, userInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reading has a side effect. The preference defaults to true and is then set to false, so only
     * the first call per install returns true and every later call returns false. With a null
     * context it returns false and leaves the preference untouched.
     */
    @Override
    public boolean isFirstLogin() {
        if (ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext() != null) {
            boolean isFirstLogin = SpUtil.getSharedPreferences("is_first_login", ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), true);
            SpUtil.setSharedPreferences("is_first_login", false, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
            return isFirstLogin;
        }
        return false;
    }


    /**
     * A one-time migration guarded by the "has_sync_accountinfo_to_passport" flag. If auto-login
     * is on, the passport store is marked logged in and saved. The flag is set to true either way,
     * so later inits skip this even when auto-login was off the first time.
     */
    private void syncAccountInfoToPassport() {
        if (!SpUtil.getSharedPreferences("has_sync_accountinfo_to_passport", ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), false)) {
            if (isAutoLogin()) {
                PassportAccount passport = PassportAccountStore.instance(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
                passport.setLogin(true);

                passport.saveData();
            }
            SpUtil.setSharedPreferences("has_sync_accountinfo_to_passport", true, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
        }
    }

    /**
     * Only logs a warning; the argument has no effect.
     */
    @Override
    public void setupFacebookAutoEnabled(boolean isAutoEnabled) {
        AccountLogger.w(TAG, "invoke deprecated method: setupFacebookAutoEnabled");
    }

    /**
     * Friend-chain queries are delegated unchanged to FriendChainManager.
     */
    @Override
    public void hasOpenFriendChainPermission(int platformId, ICallback<ChainPermissionResponse> callback) {
        FriendChainManager.hasOpenFriendChainPermission(platformId, callback);
    }

    @Override
    public void showFriendChainInfo(int platformId, boolean needOpen, ICallback<FriendChainInfoResponse> callback) {
        FriendChainManager.showFriendChainInfo(platformId, needOpen, callback);
    }

    /**
     * The age-gate status query, change and judgement go to AgeGateNoUIManager; only ageGate uses
     * the UI manager.
     */
    @Override
    public boolean queryAgeGateStatus() {
        return AgeGateNoUIManager.queryAgeGateNoUI();
    }

    @Override
    public void modifyAgeGateStatus(boolean isOpen) {
        AgeGateNoUIManager.modifyAgeGateNoUI(isOpen);
    }

    @Override
    public void judgeAgeGate(IAccountAgeGateCallback callback) {
        AgeGateNoUIManager.judgeAgeGateNoUI(callback);
    }

    @Override
    public void ageGate(Activity activity, IAgeGateCallback callback) {
        AgeGateUIManager.ageGateWithUI(activity, callback);
    }

    /**
     * Wraps the caller's callback. On success, ReleaseGuestManager.processResult receives both the
     * result and the original callback and decides how to report. On failure, the result goes
     * straight to the caller.
     */
    @Override
    public void releaseGuest(ICallback<ReleaseGuestResult> callback) {
        Timber.tag("gsdk").w("releaseGuest in ttaccountservice");
        ICallback<ReleaseGuestResult> iCallback = new ICallback<ReleaseGuestResult>() {
            @Override
            public void onSuccess(ReleaseGuestResult result) {
                Timber.tag("gsdk").w("releaseGuest in ttaccountservice onSuccess");
                ReleaseGuestManager.INSTANCE.processResult(result, callback);
            }

            @Override
            public void onFailed(ReleaseGuestResult result) {
                Timber.tag("gsdk").w("releaseGuest in ttaccountservice onFailed");
                callback.onFailed(result);
            }
        };
        ReleaseGuestManager.INSTANCE.startReleaseGuest(iCallback);
    }

    /**
     * The steps run in order: interface statistics with an empty parameter map, a start event for
     * account-code creation, then the request.
     */
    @Override
    public void createAccountCode(String accountPassword, ICallback<TTAccountCodeResult> callback) {
        Map<String, Object> params = new HashMap<>();
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("createAccountCodeInterface", params);
        AccountEventTracker.sendAccountCodeOperationStart("account_create_password");
        AccountCodeManager.createAccountCode(accountPassword, callback);
    }

    /**
     * The statistics call gets null parameters, and the start event is tagged as a password
     * inquiry.
     */
    @Override
    public void queryAccountCode(ICallback<TTAccountCodeResult> callback) {
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("queryAccountCodeInterface", null);
        AccountEventTracker.sendAccountCodeOperationStart("account_inquiry_password");
        AccountCodeManager.queryAccountCode(callback);
    }

    /**
     * oldAccountPassword may be null and is passed on unchanged, after the statistics and start
     * event are sent.
     */
    @Override
    public void modifyAccountPassword(Activity activity, @Nullable String oldAccountPassword, String newAccountPassword, ICallback<TTAccountCodeResult> callback) {
        Map<String, Object> params = new HashMap<>();
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("modifyAccountPasswordInterface", params);
        AccountEventTracker.sendAccountCodeOperationStart("account_modify_password");
        AccountCodeManager.modifyAccountPassword(activity, oldAccountPassword, newAccountPassword, callback);
    }

    /**
     * The account code is added to the statistics parameters. The login way is set from the
     * account-code user type before tracking and the request.
     */
    @Override
    public void accountCodeLogin(Activity activity, String accountCode, String accountPassword, ICallback<TTUserInfoResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("accountCode", accountCode);
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("accountCodeLoginInterface", params);
        String platformLoginUserType = PlatformNameUtils.getPlatformNameByUserType(UserTypeMapper.ACCOUNT_CODE);
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginWay(platformLoginUserType);
        // The login attempt is tracked under the account-code login way before the request is sent.
        AccountEventTracker.sendLogin(platformLoginUserType, 0, "", false, "", "home");
        AccountCodeManager.accountCodeLogin(activity, accountCode, accountPassword, callback);
    }

    /**
     * Acts only when an SDK config exists and its channel op equals "bsdkintl". Then it signs out
     * of the Google account service if one is registered. For other channels it does nothing.
     */
    @Override
    public void afterLogout(Context context) {
        if (ModuleManager.INSTANCE.getService(IMainInternalService.class).getSdkConfig() != null && "bsdkintl".equals(ModuleManager.INSTANCE.getService(IMainInternalService.class).getSdkConfig().getChannelOp())) {
            IGoogleAccountService googleAccountService = ServiceManager.getService(IGoogleAccountService.class);
            if (googleAccountService != null) {
                googleAccountService.googleSignOut();
            }
        }
    }

    /**
     * Sets the email login way and records a login attempt before the request. The result is
     * reported directly through the caller's callback, not through LoginStatusEvent, so registered
     * login listeners are not notified from here.
     */
    @Override
    public void emailLogin(Activity activity, String email, String emailPassword, ICallback<TTUserInfoResult> callback) {
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("emailLoginInterface", null);

        String platformLoginUserType = PlatformNameUtils.getPlatformNameByUserType(UserTypeMapper.EMAIL);
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginWay(platformLoginUserType);
        AccountEventTracker.sendLogin(platformLoginUserType, 0, "", false, "", "home");
        ICallback<UserInfoResponse> iCallback = new ICallback<UserInfoResponse>() {
            @Override
            public void onSuccess(UserInfoResponse userInfoResponse) {
                // Both branches store the adapted response data as the current user before
                // reporting, so isLogin and getUserInfo reflect the response in either case.
                AccountResponseManager.getInstance().setTTUserInfo(AccountResponseManager.getInstance().adapt(userInfoResponse.data));

                TTUserInfoResult ttUserInfoResult = new TTUserInfoResult();
                ttUserInfoResult.data = AccountResponseManager.getInstance().getTTUserInfo();
                // The error object carries the response's code, message, errorCode and errorMsg.
                // The caller's success check still depends on that code.
                ttUserInfoResult.gsdkError = new GSDKError(userInfoResponse.code, userInfoResponse.message, userInfoResponse.errorCode, userInfoResponse.errorMsg);
                callback.onSuccess(ttUserInfoResult);
            }

            @Override
            public void onFailed(UserInfoResponse userInfoResponse) {
                AccountResponseManager.getInstance().setTTUserInfo(AccountResponseManager.getInstance().adapt(userInfoResponse.data));

                TTUserInfoResult ttUserInfoResult = new TTUserInfoResult();
                ttUserInfoResult.data = AccountResponseManager.getInstance().getTTUserInfo();
                ttUserInfoResult.gsdkError = new GSDKError(userInfoResponse.code, userInfoResponse.message, userInfoResponse.errorCode, userInfoResponse.errorMsg);
                callback.onFailed(ttUserInfoResult);
            }
        };

        EmailLoginManager.INSTANCE.emailLogin(activity, email, emailPassword, iCallback);
    }

    /**
     * The email type goes into the statistics parameters. The login way is set to the email user
     * type before the manager sends the code.
     */
    @Override
    public void emailSendCode(Activity activity, String email, int emailType, ICallback<GSDKError> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("emailType", emailType);
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("emailSendCodeInterface", params);
        String platformLoginUserType = PlatformNameUtils.getPlatformNameByUserType(UserTypeMapper.EMAIL);
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginWay(platformLoginUserType);
        EmailLoginManager.INSTANCE.emailSendCode(activity, email, emailType, callback);
    }

    /**
     * The manager takes the verification code before the password, the reverse of this method's
     * parameter order.
     */
    @Override
    public void emailRegisterAccount(Activity activity, String email, String emailPassword, String
            emailVerificationCode, ICallback<GSDKError> callback) {
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("emailRegisterAccountInterface", null);
        String platformLoginUserType = PlatformNameUtils.getPlatformNameByUserType(UserTypeMapper.EMAIL);
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginWay(platformLoginUserType);
        AccountEventTracker.setEmailPassword("account_create_password");
        EmailLoginManager.INSTANCE.emailRegisterAccount(activity, email, emailVerificationCode, emailPassword, callback);
    }

    /**
     * As in emailRegisterAccount, the verification code is passed before the password. The tracker
     * is tagged as a password modification instead of a creation.
     */
    @Override
    public void emailResetPassword(Activity activity, String email, String emailPassword, String
            emailVerificationCode, ICallback<GSDKError> callback) {
        ModuleManager.INSTANCE.getService(IMainInternalService.class).sendItfStatistics("emailResetPasswordInterface", null);
        String platformLoginUserType = PlatformNameUtils.getPlatformNameByUserType(UserTypeMapper.EMAIL);
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setLoginWay(platformLoginUserType);
        AccountEventTracker.setEmailPassword("account_modify_password");
        EmailLoginManager.INSTANCE.emailResetPassword(activity, email, emailVerificationCode, emailPassword, callback);
    }

}
