/*
 * Runs one account-binding screen in one of four modes chosen from the launch intent in onCreate:
 * a bind panel, a bind, a force rebind, or an unbind without UI. Bind requests go through the
 * authorizer or a passport email login and come back to onBindResult, while unbind comes back
 * through its own request callback. Results leave as a LoginStatusEvent on the EventBus tagged
 * with eventType, and finishWith lets at most one final event out. Panel mode keeps the screen
 * open across binds, counts successes in bindCount and reloads the bound list after each one.
 */
package com.bytedance.ttgame.sdk.module.account.accountmanage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Callback;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.sdk.module.account.api.LoginStatusEvent;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;
import com.bytedance.ttgame.sdk.module.account.pojo.BindListResponse;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping;
import com.bytedance.ttgame.sdk.module.ui.BaseGameActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gsdk.library.tt_sdk_account_impl.AccountAuthorizerImpl;
import gsdk.library.tt_sdk_account_impl.AccountConstants;
import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.tt_sdk_account_impl.IAccountAuthorizer;
import gsdk.library.tt_sdk_account_impl.LoginPlatform;
import gsdk.library.tt_sdk_account_impl.LoginResultObserver;
import gsdk.library.tt_sdk_account_impl.UserTypeMapper;
import gsdk.library.wrapper_account.PassportUserInfo;
import gsdk.library.wrapper_account.bm;
import gsdk.library.wrapper_account.fu;
import gsdk.library.wrapper_account.jj;
import gsdk.library.wrapper_account.lt;

/**
 * Binds platform accounts to the current user. Without extras it shows the bind panel: the current
 * bindings and the configured platforms still bindable (each bind: LoginStatusEvent type 3, the panel
 * stays open while multiBindStatus is set). With is_without_ui: bind without_ui_type (type 7; 17 binds
 * the passport email account of email/email_password), unbind without_ui_unbind_type (type 10), or
 * force-rebind without_ui_force_rebind_type with the task ticket without_ui_force_rebind (type 11).
 */
public class AccountManagementActivity extends BaseGameActivity {
    /**
     * Initialised in onCreate before any bind; onActivityResult and onDestroy forward to it so its
     * platform flows can complete and release.
     */
    private final IAccountAuthorizer authorizer = new AccountAuthorizerImpl();
    /**
     * The LoginStatusEvent type for every event this screen posts; the value 3 also marks panel
     * mode, which bind, onBindResult, onBackPressed and onDestroy check.
     */
    private int eventType;
    /**
     * User type of the bind or unbind in progress, kept so onBindResult can report it; in the
     * panel each new bind overwrites it.
     */
    private int userType;
    /**
     * Successful binds in panel mode; close posts a cancel only while this is still 0.
     */
    private int bindCount;
    /**
     * Set once the screen has ended; finishWith posts nothing after it, so a bind answer that
     * arrives after close or after an early auth failure is dropped.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any authorize call below.
        authorizer.init(getApplicationContext());
        Intent intent = getIntent();
        // Without is_without_ui the panel opens; otherwise the rebind flag is checked before the
        // bind flag, and an intent with neither is treated as an unbind.
        if (!intent.getBooleanExtra("is_without_ui", false)) {
            eventType = 3;
            // Shared flag that stays true while the panel is open; close and onDestroy reset it.
            AccountConstants.Settings.multiBindStatus = true;
            setContentView(R.layout.gsdk_account_management);
            findViewById(R.id.gsdk_account_management_close).setOnClickListener(v -> close());
            refreshBindings();
        } else if (intent.getBooleanExtra("is_in_rebind_process", false)) {
            eventType = 11;
            // The scene is the rebind scene with the ticket appended as text, e.g. ticket 42 gives
            // SCENE_REBIND followed by "42"; a missing type or ticket reads as 0.
            bind(intent.getIntExtra("without_ui_force_rebind_type", 0),
                    AccountResponseManager.SCENE_REBIND + intent.getIntExtra("without_ui_force_rebind", 0));
        } else if (intent.getBooleanExtra("is_in_bind_process", false)) {
            eventType = 7;
            int type = intent.getIntExtra("without_ui_type", 0);
            // Email is bound through a passport login rather than through the authorizer.
            if (type == UserTypeMapper.EMAIL) {
                bindEmail(intent.getStringExtra("email"), intent.getStringExtra("email_password"));
            } else {
                bind(type, AccountResponseManager.SCENE_BIND);
            }
        } else {
            eventType = 10;
            unbind(intent.getIntExtra("without_ui_unbind_type", 0));
        }
    }

    /**
     * Carries the current user's token; with no current user the map is empty, and because it is a
     * new map, callers may add their own fields to it.
     */
    private Map<String, Object> tokenParams() {
        Map<String, Object> params = new HashMap<>();
        TTUserInfo current = AccountResponseManager.getInstance().getTTUserInfo();
        if (current != null) params.put("token", current.getToken());
        return params;
    }

    private void refreshBindings() {
        // Either outcome redraws the panel; a failure or an empty body draws it as if nothing were
        // bound, so every matched platform gets a bind button.
        AccountResponseManager.api().bindList(true, tokenParams()).enqueue(new Callback<BindListResponse>() {
            @Override
            public void onResponse(Call<BindListResponse> call, SsResponse<BindListResponse> response) {
                BindListResponse body = response == null ? null : response.body();
                showBindings(body != null && body.data != null ? body.data : new ArrayList<>());
            }

            @Override
            public void onFailure(Call<BindListResponse> call, Throwable t) {
                showBindings(new ArrayList<>());
            }
        });
    }

    private void showBindings(List<BindListResponse.BindInfo> bindings) {
        // The list request may answer after the panel has been closed.
        if (isFinishing()) return;
        List<String> bound = new ArrayList<>();
        for (BindListResponse.BindInfo info : bindings) {
            // Turns each bound user type into a platform name, so the contains check below can
            // compare it with the panel entry names.
            bound.add(UserTypeMapper.getPlatformNameByUserType(info.userType));
        }
        ((TextView) findViewById(R.id.gsdk_account_bindings))
                .setText(getString(R.string.gsdk_account_bindings, TextUtils.join(", ", bound)));
        LinearLayout entries = findViewById(R.id.gsdk_account_bind_entries);
        // Cleared first because each successful bind calls this again.
        entries.removeAllViews();
        for (String name : LoginActivity.panelEntries()) {
            LoginPlatform platform = platformByName(name);
            // Skips names that match no LoginPlatform and platforms already bound, e.g. entries
            // google and facebook with google bound leave only a facebook button.
            if (platform == null || bound.contains(name)) continue;
            Button entry = new Button(this);
            entry.setTag(name);
            entry.setText(getString(R.string.gsdk_account_bind_with, name));
            // Each button captures its own platform, so a click binds that platform with the plain
            // bind scene.
            entry.setOnClickListener(v -> bind(UserTypeMapper.getUserType(platform), AccountResponseManager.SCENE_BIND));
            entries.addView(entry);
        }
    }

    private static LoginPlatform platformByName(String name) {
        for (LoginPlatform platform : LoginPlatform.values()) {
            if (platform.getPlatformName().equals(name)) return platform;
        }
        return null;
    }

    private void bind(int type, String scene) {
        // Stored before authorizing so onBindResult reports this type.
        userType = type;
        LoginPlatform platform = UserTypeMapper.getPlatformByUserType(type);
        showLoadingDialog();
        // The answer comes back through onBindResult, after onActivityResult has passed the
        // platform's result to the authorizer.
        authorizer.authorize(this, platform, this::onBindResult, scene);
        // Outside the panel, a platform with no id from LoginActivity.platformId ends the screen
        // at once with an auth failure; because finishWith posts only once, any later answer from
        // the authorize call is dropped.
        if (eventType != 3 && TextUtils.isEmpty(LoginActivity.platformId(platform))) {
            dismissLoadingDialog();
            finishWith(new TTUserInfoResult(null, new GSDKError(AccountResponseManager.CODE_AUTH_FAIL,
                    getString(R.string.gsdk_account_authorization_failure))));
        }
    }

    /** The email account is the passport's: logging in to it gives the id and key to bind. */
    private void bindEmail(String email, String password) {
        userType = UserTypeMapper.EMAIL;
        // If either value is empty, the screen ends with -105063 and the param-null message before
        // any network call.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            finishWith(new TTUserInfoResult(null, new GSDKError(-105063, getString(R.string.gsdk_account_param_null))));
            return;
        }
        showLoadingDialog();
        fu.createBDAccountApi(getApplicationContext()).loginWithEmail(email, password, "", new lt() {
            @Override
            public void onSuccess(bm<jj> response) {
                PassportUserInfo user = response.mobileObj.userInfo;
                // The passport user id, as text, and its session key go to accountRequest as the
                // email bind's credentials, and the answer reaches onBindResult like any other
                // bind.
                AccountResponseManager.getInstance().accountRequest(UserTypeMapper.EMAIL, String.valueOf(user.userId),
                        user.sessionKey, AccountResponseManager.SCENE_BIND, AccountManagementActivity.this::onBindResult);
            }

            @Override
            public void onError(bm<jj> response, int errorCode) {
                dismissLoadingDialog();
                String msg = response == null ? null : response.errorMsg;
                // The server code is mapped to an SDK code, and the raw code and message are kept
                // alongside it; a null response leaves the message null.
                finishWith(new TTUserInfoResult(null, new GSDKError(
                        ServerErrorCodeMapping.convertServerErrorCode(errorCode), msg, errorCode, msg)));
            }
        });
    }

    private void unbind(int type) {
        userType = type;
        Map<String, Object> params = tokenParams();
        // user_type joins the token among the form fields the unbind endpoint takes.
        params.put("user_type", type);
        showLoadingDialog();
        AccountResponseManager.request(AccountResponseManager.api().unbind(true, params), resource -> {
            dismissLoadingDialog();
            // Any outcome, success or failure, ends the screen with the converted result.
            finishWith(AccountResponseManager.getInstance().toResult(resource.data));
        });
    }

    private void onBindResult(Resource<UserInfoResponse> resource) {
        // Loading updates carry no outcome, so only the final success or error is handled.
        if (resource.status == Resource.Status.LOADING) return;
        dismissLoadingDialog();
        UserInfoResponse response = resource.data;
        // 0 when the answer holds no user data, e.g. after a network error.
        long ttUserId = response != null && response.data != null ? response.data.ttUserId : 0;
        // Reported for every final result, successful or not.
        LoginResultObserver.observerBindVisitor(resource, null, ttUserId, userType, false);
        // Success needs a successful request, a server answer marked as success and user data
        // present; if any of these is missing, it counts as a failure.
        boolean success = resource.status == Resource.Status.SUCCESS && response != null
                && response.isSuccess() && response.data != null;
        if (success) {
            // Only a real success hands the returned user data to onLoginSuccess.
            AccountResponseManager.getInstance().onLoginSuccess(response.data, false);
        }
        TTUserInfoResult result = AccountResponseManager.getInstance().toResult(response);
        // Outside the panel any result, good or bad, ends the screen; in the panel only a success
        // is posted, and a failure leaves the panel open for another try.
        if (eventType != 3) {
            finishWith(result);
        } else if (success) {
            bindCount++;
            EventBus.getDefault().post(new LoginStatusEvent(eventType, result));
            refreshBindings();
        }
    }

    private void close() {
        AccountConstants.Settings.multiBindStatus = false;
        // With no successful bind, leaving the panel reports a cancel; after at least one, those
        // binds were already posted, so the screen ends without a further event.
        if (bindCount == 0) {
            finishWith(new TTUserInfoResult(null, new GSDKError(AccountResponseManager.CODE_CANCEL, "cancel")));
        } else {
            // Marked finished so a bind answer that arrives later posts nothing.
            finished = true;
            finish();
        }
    }

    private void finishWith(TTUserInfoResult result) {
        if (finished) return;
        finished = true;
        // The screen finishes before the event is posted.
        finish();
        EventBus.getDefault().post(new LoginStatusEvent(eventType, result));
    }

    @Override
    public void onBackPressed() {
        // In the panel, back works like the close button; in the no-UI modes it posts a cancel
        // unless a result was already posted.
        if (eventType == 3) {
            close();
        } else {
            finishWith(new TTUserInfoResult(null, new GSDKError(AccountResponseManager.CODE_CANCEL, "cancel")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform sign-in flows answer here, and the authorizer needs these values to complete
        // them.
        authorizer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Resets the shared panel flag even when the screen ends without close.
        if (eventType == 3) AccountConstants.Settings.multiBindStatus = false;
        authorizer.onDestroy();
        super.onDestroy();
    }
}
