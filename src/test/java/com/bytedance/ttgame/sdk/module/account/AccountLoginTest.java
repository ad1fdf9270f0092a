/*
 * Drives the account service's whole login lifecycle from a plain game Activity and checks each
 * outcome through callbacks, the service's login flags and the server's own records. Every test
 * uses the server, service and game Activity that AccountTestBase builds fresh. Each screen a call
 * starts is opened by hand with opened, and each callback is read through an Answer. Inside a
 * test, the order of steps matters: each step reads state the earlier ones left behind, such as
 * the current user, the history order, the first-login and auto-login flags, and the tokens the
 * server still accepts.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.ttgame.base.BaseResponse;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.rocketapi.account.IAccountCallback;
import com.bytedance.ttgame.rocketapi.account.IAccountService;
import com.bytedance.ttgame.rocketapi.account.UserInfoResult;
import com.bytedance.ttgame.sdk.module.account.api.ILoginStatusListener;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gsdk.library.tt_sdk_account_impl.AccountLogoutManager;
import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.tt_sdk_account_impl.LatestLoginInfoManager;
import gsdk.library.tt_sdk_account_impl.LogoutManager;
import gsdk.library.wrapper_account.PassportAccount;
import gsdk.library.wrapper_account.PassportAccountStore;
import gsdk.library.wrapper_account.PassportUserInfo;
import stubs.server.AccountServer;

/** Login, switch, history, auto login and logout, from a game Activity against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends AccountTestBase {
    @Test
    public void visitorsSwitchDeleteAutoLoginAndLogout() {
        // Collects the user id of every login result the registered listener receives, in arrival
        // order; the list is compared with three ids near the end of the test.
        List<Long> heard = new ArrayList<>();
        ILoginStatusListener listener = (context, result) -> heard.add(result.data.getUserId());
        service.registerLoginCallback(listener);

        AccountTestSupport.Answer<TTUserInfoResult> first = answer();
        // Login type 1 comes back with user type 1, and a later createVisitor yields a different
        // user id, so each such call makes a new visitor.
        service.loginWithoutUI(game, 1, first);
        LoginActivity screen = opened(LoginActivity.class);
        // The screen a no-UI login starts has no entry list, while the switch panel opened later
        // does.
        assertNull(screen.findViewById(R.id.gsdk_account_login_entries));
        TTUserInfo v1 = first.success().data;
        assertEquals(1, v1.getUserType());
        assertTrue(service.isLogin());
        assertTrue(service.isAutoLogin());
        // Reading isFirstLogin clears it, so these two asserts only hold in this order and only
        // once per login.
        assertTrue(service.isFirstLogin());
        assertFalse(service.isFirstLogin());

        AccountTestSupport.Answer<TTUserInfoResult> second = answer();
        service.createVisitor(game, second);
        opened(LoginActivity.class);
        TTUserInfo v2 = second.success().data;
        assertNotEquals(v1.getUserId(), v2.getUserId());
        assertEquals(v2.getUserId(), service.getUserInfo().getUserId());
        assertTrue(LatestLoginInfoManager.getGsdkAccountIsLogin());

        AccountTestSupport.Answer<List<UserInfoData>> history = answer();
        service.getHistoryAccounts(history);
        List<UserInfoData> accounts = history.success();
        // History lists the newest login first: v2, made by createVisitor, comes before v1.
        assertEquals(Arrays.asList(v2.getUserId(), v1.getUserId()),
                Arrays.asList(accounts.get(0).userId, accounts.get(1).userId));

        AccountTestSupport.Answer<TTUserInfoResult> switched = answer();
        // accounts.get(1) is v1 because the history is newest-first, so this switches back to the
        // first visitor.
        service.switchAccountWithoutUI(accounts.get(1), switched);
        assertEquals(v1.getUserId(), switched.success().data.getUserId());
        assertEquals(v1.getUserId(), service.getUserInfo().getUserId());

        // the switch panel logs in the device's visitor, the latest one made
        AccountTestSupport.Answer<TTUserInfoResult> panelSwitch = answer();
        service.openSwitchAccountPanel(game, panelSwitch);
        opened(LoginActivity.class).findViewById(R.id.gsdk_account_login_entries).findViewWithTag("visitor").performClick();
        assertEquals(v2.getUserId(), panelSwitch.success().data.getUserId());

        AccountTestSupport.Answer<Boolean> deleted = answer();
        // accounts.get(0) is v2, the user the panel just logged in, so deleting it also logs out
        // and clears auto login, leaving one history entry.
        service.deleteHistoryAccount(accounts.get(0), deleted);
        assertTrue(deleted.success());
        assertFalse(service.isLogin());
        assertFalse(service.isAutoLogin());
        history = answer();
        service.getHistoryAccounts(history);
        assertEquals(1, history.success().size());

        AccountTestSupport.Answer<TTUserInfoResult> auto = answer();
        // With v2 deleted, auto login returns v1, the only account left in history.
        service.autoLoginWithoutUI(auto);
        assertEquals(v1.getUserId(), auto.success().data.getUserId());
        assertTrue(service.isLogin());
        // the three screens' results: both visitors' logins and the panel switch
        assertEquals(Arrays.asList(v1.getUserId(), v2.getUserId(), v2.getUserId()), heard);
        // Keeps the listener strongly reachable up to this point, so the listener cannot be
        // collected before the list is compared.
        Reference.reachabilityFence(listener);

        boolean[] loggedOut = new boolean[1];
        // The logout result comes through this listener, so the test polls the flag with waitFor,
        // which keeps idling the main looper.
        LogoutManager.judgeLogout(new LogoutManager.LogoutListener() {
            @Override
            public void logoutFailed() {
            }

            @Override
            public void logoutSuccess() {
                loggedOut[0] = true;
            }
        });
        AccountTestSupport.waitFor(() -> loggedOut[0]);
        assertTrue(loggedOut[0]);
        assertFalse(service.isLogin());
        // Logout also ends v1's token on the server, and that is why the next auto login fails.
        assertFalse(server.isTokenValid(v1.getToken()));
        auto = answer();
        service.autoLoginWithoutUI(auto);
        // The service reports the fixed code -105999, and the server's own reason arrives
        // separately as the extra error code.
        assertEquals(-105999, auto.failure().gsdkError.getCode());
        assertEquals(AccountServer.ERROR_TOKEN_EXPIRED, auto.value.gsdkError.getExtraErrorCode());
    }

    @Test
    public void panelFollowsSortAndIgnoresASecondOpenDuringAutoLogin() {
        // Stores the auto-login preference as true before the panel opens; isLogining is then
        // checked to stay set while the panel waits.
        SpUtil.setSharedPreferences("is_auto_login", true, RuntimeEnvironment.getApplication());
        AccountTestSupport.Answer<TTUserInfoResult> opened = answer();
        service.openLoginPanel(game, opened);
        AccountTestSupport.Answer<TTUserInfoResult> again = answer();
        // A second open while the first attempt is pending starts no activity and never answers:
        // the next intent is null and again.ok stays null.
        service.openLoginPanel(game, again);
        LoginActivity panel = opened(LoginActivity.class);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining());

        ViewGroup entries = panel.findViewById(R.id.gsdk_account_login_entries);
        List<Object> order = new ArrayList<>();
        // Reads each entry's view tag in display order; it must follow the setSort list given in
        // AccountTestBase.
        for (int i = 0; i < entries.getChildCount(); i++) order.add(entries.getChildAt(i).getTag());
        assertEquals(Arrays.asList("google", "visitor", "facebook"), order);
        // The close button shows because AccountTestBase configures
        // setLoginPanelCanBeClosed(true).
        assertEquals(View.VISIBLE, panel.findViewById(R.id.gsdk_account_login_close).getVisibility());

        entries.findViewWithTag("google").performClick();
        // Clicking the "google" entry returns user type 6 and ends the attempt, so the guard is
        // released.
        assertEquals(6, opened.success().data.getUserType());
        assertNull(again.ok);
        assertFalse(ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining());

        // an attempt nobody finishes holds the guard for 60 s
        service.openLoginPanel(game, again);
        opened(LoginActivity.class);
        // After 59 s the guard still holds, and after 2 s more (61 s in all) it is gone, so the
        // limit lies between those two points.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).isLogining());
    }

    @Test
    public void passportLoginWithTokenAndLastAccount() {
        // With no saved passport user, loginWithToken fails with -109800 (see EmailAccountTest),
        // so a user with id 777 is stored and saved first.
        PassportAccount passport = PassportAccountStore.instance(RuntimeEnvironment.getApplication());
        passport.setUser(new PassportUserInfo(777L, "session-777", "p@example.com"));
        passport.saveData();
        AccountTestSupport.Answer<TTUserInfoResult> token = answer();
        service.loginWithToken(game, token);
        TTUserInfo user = token.success().data;
        assertEquals(17, user.getUserType());
        // ttUserId carries the saved passport user's id, 777.
        assertEquals(777L, user.getTtUserId());

        // Drops the held user info before lastAccountLogin, which still returns the same user id.
        AccountResponseManager.getInstance().setTTUserInfo(null);
        AccountTestSupport.Answer<TTUserInfoResult> last = answer();
        service.lastAccountLogin(last);
        assertEquals(user.getUserId(), last.success().data.getUserId());
    }

    @Test
    public void logoutErrorsAndPoorNetwork() throws Exception {
        // Calls logout through IAccountService from ModuleManager while nobody is logged in; the
        // failure arrives before logout returns, because out[0] is read with no wait.
        IAccountService accounts = ModuleManager.INSTANCE.getService(IAccountService.class);
        UserInfoResult[] out = new UserInfoResult[1];
        accounts.logout(game, new IAccountCallback<UserInfoResult>() {
            @Override
            public void onSuccess(UserInfoResult result) {
            }

            @Override
            public void onFailed(UserInfoResult result) {
                out[0] = result;
            }
        });
        assertEquals(-109800, out[0].gsdkError.getCode());

        AccountTestSupport.Answer<TTUserInfoResult> visitor = answer();
        service.loginWithoutUI(game, 1, visitor);
        opened(LoginActivity.class);
        long userId = visitor.success().data.getUserId();
        // With the server stopped, later calls that need the network fail.
        server.stop();

        BaseResponse[] failed = new BaseResponse[1];
        AccountLogoutManager.INSTANCE.logoutAndSetTokenExpired(new ICallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
            }

            @Override
            public void onFailed(BaseResponse result) {
                failed[0] = result;
            }
        });
        AccountTestSupport.waitFor(() -> failed[0] != null);
        // A failed logout reports -103001 with -3000 in its message, and the local session stays
        // logged in.
        assertEquals(-103001, failed[0].code);
        assertTrue(failed[0].message, failed[0].message.contains("-3000"));
        assertTrue(service.isLogin());

        AccountTestSupport.Answer<TTUserInfoResult> poor = answer();
        // With the server down, the poor-network auto login still returns the logged-in visitor,
        // while the plain auto login below fails with -103001 and extra code -3000.
        service.autoLoginWithPoorNetwork(poor);
        assertEquals(userId, poor.success().data.getUserId());
        AccountTestSupport.Answer<TTUserInfoResult> auto = answer();
        service.autoLoginWithoutUI(auto);
        assertEquals(-103001, auto.failure().gsdkError.getCode());
        assertEquals(-3000, auto.value.gsdkError.getExtraErrorCode());
    }
}
