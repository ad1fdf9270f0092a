/*
 * Drives one login attempt per launch and reports its outcome once on the EventBus. onCreate fixes
 * eventType from the extras, then either builds the panel or starts a platform or visitor login at
 * once. startLogin records userType and loginWay, which the later reports use. The authorizer
 * callback and the visitor request both feed onResult, which handles failures; a success arrives
 * separately through onLoggedIn. Every outcome, including cancel, goes through postResult, whose
 * resultPosted flag lets only the first one through, closes the screen and clears the config
 * service's logining flag.
 */
package com.bytedance.ttgame.sdk.module.account.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProviders;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.sdk.module.account.api.LoginStatusEvent;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.bytedance.ttgame.sdk.module.ui.BaseGameActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gsdk.library.tt_sdk_account_impl.AccountAuthorizerImpl;
import gsdk.library.tt_sdk_account_impl.AccountConstants;
import gsdk.library.tt_sdk_account_impl.AccountEventTracker;
import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.tt_sdk_account_impl.IAccountAuthorizer;
import gsdk.library.tt_sdk_account_impl.LoginPlatform;
import gsdk.library.tt_sdk_account_impl.LoginResultObserver;
import gsdk.library.tt_sdk_account_impl.LoginSceneReportManager;
import gsdk.library.tt_sdk_account_impl.LoginViewModel;
import gsdk.library.tt_sdk_account_impl.UserTypeMapper;

/**
 * The login screen. Without extras it shows the login panel (result: LoginStatusEvent type 1);
 * is_switch shows it for a switch (type 2); is_without_ui logs in with without_ui_type at once
 * (type 6; 1 = visitor, a new one with is_create_visitor); is_connect_account authorizes
 * connect_auth_type and binds it to the current user, or logs in with it when nobody is (type 8).
 * A successful login comes back through LoginViewModel's live data.
 */
public class LoginActivity extends BaseGameActivity {
    /**
     * Name of the visitor entry in panelEntries; the panel's click handler compares against it
     * with equals to pick visitorLogin over a platform login.
     */
    public static final String VISITOR = "visitor";
    /**
     * Platforms the panel can offer, also searched by name on click; this order is kept for any
     * entry that AccountConstants.Settings.sort does not list.
     */
    static final LoginPlatform[] PLATFORMS = {LoginPlatform.Facebook, LoginPlatform.Google, LoginPlatform.Twitter,
            LoginPlatform.Line, LoginPlatform.Kakao, LoginPlatform.Vk, LoginPlatform.Tiktok};

    /**
     * One authorizer per screen: onCreate initialises it before any login, onActivityResult feeds
     * it, and onDestroy releases it.
     */
    private final IAccountAuthorizer authorizer = new AccountAuthorizerImpl();
    /**
     * 1 panel, 2 switch, 6 without UI, 8 connect; it goes out in LoginStatusEvent, and only 6 and
     * 8 post failures or auth errors straight away.
     */
    private int eventType;
    /**
     * Set by startLogin for the attempt in progress and passed to LoginResultObserver in onResult.
     */
    private int userType;
    /**
     * Platform name of the current attempt, used as the key of every login report and cost timer.
     */
    private String loginWay;
    /**
     * Set by the first postResult; every later result for this screen is dropped.
     */
    private boolean resultPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the login calls below, which use the authorizer.
        authorizer.init(getApplicationContext());
        // Registered before any login starts, and tied to this activity's lifecycle, so a
        // successful login posted to the view model reaches onLoggedIn.
        ViewModelProviders.of(this).get(LoginViewModel.class).getLoginLiveData().observe(this, this::onLoggedIn);
        Intent intent = getIntent();
        boolean connect = intent.getBooleanExtra("is_connect_account", false);
        boolean withoutUi = intent.getBooleanExtra("is_without_ui", false);
        // Connect wins over without-UI, which wins over switch: with is_connect_account and
        // is_switch both true, eventType is 8.
        eventType = connect ? 8 : withoutUi ? 6 : intent.getBooleanExtra("is_switch", false) ? 2 : 1;
        if (connect) {
            // A missing connect_auth_type passes 0 to the mapper.
            login(UserTypeMapper.getPlatformByUserType(intent.getIntExtra("connect_auth_type", 0)),
                    AccountResponseManager.SCENE_CONNECT);
        } else if (withoutUi) {
            // Without a without_ui_type extra the default is the visitor type, so a bare
            // is_without_ui launch logs in as a visitor.
            int type = intent.getIntExtra("without_ui_type", UserTypeMapper.VISITOR);
            if (type == UserTypeMapper.VISITOR) {
                visitorLogin(intent.getBooleanExtra("is_create_visitor", false));
            } else {
                login(UserTypeMapper.getPlatformByUserType(type), AccountResponseManager.SCENE_LOGIN);
            }
        } else {
            // Only panel and switch launches set a layout; launches 6 and 8 show just the loading
            // dialog.
            showPanel();
        }
    }

    /** The configured id of a platform, empty when the game did not set one up. */
    public static String platformId(LoginPlatform platform) {
        // A null platform gives null, which TextUtils.isEmpty in panelEntries and login treats
        // like an unconfigured one.
        if (platform == null) return null;
        switch (platform) {
            case Facebook: return AccountConstants.Settings.facebookPlatFormId;
            case Google: return AccountConstants.Settings.googlePlatFormId;
            case Twitter: return AccountConstants.Settings.twitterPlatFormId;
            case Line: return AccountConstants.Settings.linePlatFormId;
            case Kakao: return AccountConstants.Settings.kakaoTalkPlatFormId;
            case Vk: return AccountConstants.Settings.vkPlatFormId;
            case Tiktok: return AccountConstants.Settings.tiktokPlatFormId;
            default: return null;
        }
    }

    /** The visitor and each configured platform, in the order of AccountConstants.Settings.sort. */
    public static List<String> panelEntries() {
        List<String> names = new ArrayList<>();
        // The visitor entry is added whatever the settings say; it can be moved by sort but not
        // removed.
        names.add(VISITOR);
        for (LoginPlatform platform : PLATFORMS) {
            // A platform appears only when it has a non-empty id.
            if (!TextUtils.isEmpty(platformId(platform))) names.add(platform.getPlatformName());
        }
        List<String> sort = AccountConstants.Settings.sort;
        names.sort(Comparator.comparingInt(name -> {
            // A name at index 0 of sort ranks first. A name missing from sort, or every name when
            // sort is null, ranks Integer.MAX_VALUE. List.sort is stable, so unlisted entries
            // follow the listed ones in their visitor-then-PLATFORMS order.
            int i = sort == null ? -1 : sort.indexOf(name);
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        return names;
    }

    private void showPanel() {
        setContentView(R.layout.gsdk_account_login_panel);
        LinearLayout entries = findViewById(R.id.gsdk_account_login_entries);
        for (String name : panelEntries()) {
            Button entry = new Button(this);
            // The entry's name is kept as the button's tag.
            entry.setTag(name);
            entry.setText(VISITOR.equals(name) ? getString(R.string.gsdk_account_login_visitor)
                    : getString(R.string.gsdk_account_login_with, name));
            // The lambda captures this entry's name, so each button starts its own visitor or
            // platform login.
            entry.setOnClickListener(v -> {
                if (VISITOR.equals(name)) {
                    visitorLogin(false);
                } else {
                    for (LoginPlatform platform : PLATFORMS) {
                        if (platform.getPlatformName().equals(name)) login(platform, AccountResponseManager.SCENE_LOGIN);
                    }
                }
            });
            entries.addView(entry);
        }
        View close = findViewById(R.id.gsdk_account_login_close);
        // Kept in line with onBackPressed: the panel can be closed by the button or by back only
        // when loginPanelCanBeClosed is set.
        close.setVisibility(AccountConstants.Settings.loginPanelCanBeClosed ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> cancel());
    }

    /**
     * Runs before each request so the callbacks report against this attempt. It stores the login
     * way in the config service, sends the login event flagged as a switch when eventType is 2,
     * starts the cost timer and shows the loading dialog.
     */
    private void startLogin(int type) {
        userType = type;
        loginWay = UserTypeMapper.getPlatformNameByUserType(type);
        IGameSdkConfigService config = ModuleManager.INSTANCE.getService(IGameSdkConfigService.class);
        config.setLoginWay(loginWay);
        AccountEventTracker.sendLogin(loginWay, 0, "", eventType == 2, "", config.getLoginType());
        LoginSceneReportManager.loginCostStart(loginWay);
        showLoadingDialog();
    }

    private void visitorLogin(boolean createNew) {
        startLogin(UserTypeMapper.VISITOR);
        Map<String, Object> params = new HashMap<>();
        params.put("create", createNew);
        // The request's final result goes to onResult, like an authorizer callback.
        AccountResponseManager.request(AccountResponseManager.api().visitorLogin(true, params), this::onResult);
    }

    private void login(LoginPlatform platform, String scene) {
        startLogin(UserTypeMapper.getUserType(platform));
        // The scene tells the authorizer whether this is a plain login or a connect.
        authorizer.authorize(this, platform, this::onResult, scene);
        // An unconfigured platform gets no answer from the authorizer; without a panel the caller
        // still has to hear of it.
        if (eventType != 1 && eventType != 2 && TextUtils.isEmpty(platformId(platform))) {
            dismissLoadingDialog();
            // Reached only for eventType 6 or 8, so the caller receives CODE_AUTH_FAIL and the
            // screen closes.
            postResult(new TTUserInfoResult(null, new GSDKError(AccountResponseManager.CODE_AUTH_FAIL,
                    getString(R.string.gsdk_account_authorization_failure))));
        }
    }

    private void onResult(Resource<UserInfoResponse> resource) {
        // Intermediate LOADING updates are ignored; only final statuses go on.
        if (resource.status == Resource.Status.LOADING) return;
        UserInfoResponse response = resource.data;
        // 0 when the response or its data is missing, such as a failure with no body.
        long ttUserId = response != null && response.data != null ? response.data.ttUserId : 0;
        // The observer sees every final result, success or failure, before this method branches.
        LoginResultObserver.observerAccountLogin(resource, this, ttUserId, userType);
        // Nothing more is done here on success; onLoggedIn reports it and posts the result.
        if (resource.status == Resource.Status.SUCCESS && response != null && response.isSuccess()) {
            return;
        }
        LoginSceneReportManager.reportLoginFail(loginWay);
        // With no response, the code is empty and the resource's own message is reported.
        AccountEventTracker.sendLoginRes(response == null ? "" : String.valueOf(response.code),
                response == null ? resource.message : response.message, loginWay, "normal");
        // on the panel the player may try again or close it
        if (eventType != 1 && eventType != 2) {
            // The response may be null here.
            postResult(AccountResponseManager.getInstance().toResult(response));
        }
    }

    private void onLoggedIn(UserInfoResponse response) {
        // Null emissions, or a response without user data, are ignored.
        if (response == null || response.data == null) return;
        AccountResponseManager.getInstance().onLoginSuccess(response.data, false);
        LoginSceneReportManager.reportLoginSuccess(loginWay);
        LoginSceneReportManager.loginCostEnd(loginWay);
        // Success reports code "0", the counterpart of the failure report in onResult.
        AccountEventTracker.sendLoginRes("0", "success", loginWay, "normal");
        postResult(AccountResponseManager.getInstance().toResult(response));
    }

    private void cancel() {
        // Shared by the close button and back; this result goes out with the screen's current
        // eventType.
        postResult(new TTUserInfoResult(null, new GSDKError(AccountResponseManager.CODE_CANCEL, "cancel")));
    }

    private void postResult(TTUserInfoResult result) {
        // First result wins: a late failure after a cancel, for example, is not posted.
        if (resultPosted) return;
        resultPosted = true;
        ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).setIsLogining(false);
        // finish only schedules the close, so the post below still runs.
        finish();
        EventBus.getDefault().post(new LoginStatusEvent(eventType, result));
    }

    @Override
    public void onBackPressed() {
        // In modes 6 and 8 back always cancels; on the panel or switch it is ignored unless the
        // panel may be closed.
        if ((eventType == 1 || eventType == 2) && !AccountConstants.Settings.loginPanelCanBeClosed) return;
        cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result this screen receives is passed on to the authorizer.
        authorizer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The authorizer is released before super.onDestroy, which also dismisses the loading
        // dialog.
        authorizer.onDestroy();
        super.onDestroy();
    }
}
