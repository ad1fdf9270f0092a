/*
 * Binds, unbinds, force-rebinds and logs in with third-party platforms, starting from a visitor
 * account, through TTAccountService. It checks user ids in the answers against the AccountServer's
 * records of each user's bindings. Most steps go through run, which makes the call, opens the
 * screen it must have started and waits for an answer, so a call that starts another screen, or
 * none, fails at once. Some tests change static settings in AccountConstants.Settings,
 * PlatformRegistry and TiktokAuthService, and put them back after use.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.sdk.module.account.accountmanage.ui.AccountManagementActivity;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.bytedance.ttgame.sdk.module.ui.BaseGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gsdk.library.tt_sdk_account_impl.AccountAuthorizerImpl;
import gsdk.library.tt_sdk_account_impl.AccountConstants;
import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.tt_sdk_account_impl.LoginPlatform;
import gsdk.library.tt_sdk_account_impl.LogoutManager;
import gsdk.library.wrapper_account.GoogleAuthService;
import gsdk.library.wrapper_account.PassportSdk;
import gsdk.library.wrapper_account.PlatformRegistry;
import gsdk.library.wrapper_account.TiktokAuthService;
import gsdk.library.wrapper_account.TwitterAuthService;
import gsdk.library.wrapper_applog.AppLogHelper;
import stubs.server.AccountServer;

/** Platform sign-in, binds and connect, tried as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountPlatformTest extends AccountTestBase {
    /**
     * Platform type numbers passed to login, bind, unbind and rebind; the same numbers key
     * server.user(id).bindings.
     */
    static final int FACEBOOK = 5;
    static final int GOOGLE = 6;

    /**
     * Fails if the call did not start screen. Returns the answer's value whether it succeeded or
     * failed, and callers then use success or failure on the same Answer to check which one it
     * was.
     */
    TTUserInfoResult run(Runnable call, Class<? extends android.app.Activity> screen, AccountTestSupport.Answer<TTUserInfoResult> answer) {
        call.run();
        opened(screen);
        return answer.await().value;
    }

    @Test
    public void visitorBindsGoogleAndFacebookThenLogsInWithGoogle() {
        AccountTestSupport.Answer<TTUserInfoResult> visitor = answer();
        // Login type 1 creates the visitor whose id every later step compares against.
        long userId = run(() -> service.loginWithoutUI(game, 1, visitor), LoginActivity.class, visitor).data.getUserId();

        AccountTestSupport.Answer<TTUserInfoResult> google = answer();
        // Binding Google and then Facebook keeps the visitor's user id; the third argument is null
        // for these platform binds.
        run(() -> service.authBindWithoutUI(game, GOOGLE, null, google), AccountManagementActivity.class, google);
        assertEquals(userId, google.success().data.getUserId());
        AccountTestSupport.Answer<TTUserInfoResult> facebook = answer();
        run(() -> service.authBindWithoutUI(game, FACEBOOK, null, facebook), AccountManagementActivity.class, facebook);
        assertEquals(userId, facebook.success().data.getUserId());

        boolean[] out = new boolean[1];
        // These methods implement LogoutListener without @Override; logoutSuccess only raises the
        // flag that waitFor polls.
        LogoutManager.judgeLogout(new LogoutManager.LogoutListener() {
            public void logoutFailed() {
            }

            public void logoutSuccess() {
                out[0] = true;
            }
        });
        AccountTestSupport.waitFor(() -> out[0]);
        assertFalse(service.isLogin());
        // The Google service is checked as signed out only after afterLogout has run.
        service.afterLogout(game);
        assertFalse(PlatformRegistry.getService(GoogleAuthService.class).isSignedIn());

        AccountTestSupport.Answer<TTUserInfoResult> again = answer();
        // Logging in with GOOGLE returns the visitor's id because Google was bound to that visitor
        // above, and the result's user type is 6.
        TTUserInfoResult back = run(() -> service.loginWithoutUI(game, GOOGLE, again), LoginActivity.class, again);
        assertEquals(userId, again.success().data.getUserId());
        assertEquals(GOOGLE, back.data.getUserType());

        AccountTestSupport.Answer<TTUserInfoResult> unbind = answer();
        run(() -> service.unBindWithoutUI(game, FACEBOOK, unbind), AccountManagementActivity.class, unbind);
        // The first unbind succeeds; repeating it fails with -105999 and the server's not-bound
        // reason as the extra code.
        unbind.success();
        AccountTestSupport.Answer<TTUserInfoResult> unbound = answer();
        run(() -> service.unBindWithoutUI(game, FACEBOOK, unbound), AccountManagementActivity.class, unbound);
        assertEquals(-105999, unbound.failure().gsdkError.getCode());
        assertEquals(AccountServer.ERROR_NOT_BOUND, unbound.value.gsdkError.getExtraErrorCode());

        AccountTestSupport.Answer<TTUserInfoResult> connect = answer();
        // After the unbind, connectAccount opens LoginActivity and binds Facebook to the same user
        // again, as the server's bindings confirm.
        run(() -> service.connectAccount(game, FACEBOOK, connect), LoginActivity.class, connect);
        assertEquals(userId, connect.success().data.getUserId());
        assertTrue(server.user(userId).bindings.containsKey(FACEBOOK));
    }

    @Test
    public void visitorBindsAnEmailAccountAndLogsInWithIt() {
        AccountTestSupport.Answer<TTUserInfoResult> visitor = answer();
        long userId = run(() -> service.createVisitor(game, visitor), LoginActivity.class, visitor).data.getUserId();
        AccountTestSupport.Answer<GSDKError> sent = answer();
        // Code type 1 comes before registration here, as type 2 comes before a reset in
        // EmailAccountTest. The code is read back through PassportSdk.lastCode.
        service.emailSendCode(game, "v@example.com", 1, sent);
        sent.success();
        AccountTestSupport.Answer<GSDKError> registered = answer();
        service.emailRegisterAccount(game, "v@example.com", "password1", PassportSdk.lastCode("v@example.com"), registered);
        registered.success();

        AccountTestSupport.Answer<TTUserInfoResult> email = answer();
        // Type 17 binds the email account; the extra argument is JSON carrying the email and
        // password fields.
        run(() -> service.authBindWithoutUI(game, 17, "{\"email\":\"v@example.com\",\"email_password\":\"password1\"}", email),
                AccountManagementActivity.class, email);
        assertEquals(userId, email.success().data.getUserId());
        // Drops the held user info, and the email login still returns the visitor's id.
        AccountResponseManager.getInstance().setTTUserInfo(null);
        AccountTestSupport.Answer<TTUserInfoResult> login = answer();
        service.emailLogin(game, "v@example.com", "password1", login);
        assertEquals(userId, login.success().data.getUserId());
    }

    @Test
    public void bindPanelKeepsItsCallbackAndCancelsTurnInto2() {
        AccountTestSupport.Answer<TTUserInfoResult> visitor = answer();
        run(() -> service.createVisitor(game, visitor), LoginActivity.class, visitor);
        // Gives each platform its own account id for the panel binds; both are set back to
        // DEFAULT_ACCOUNT_ID once the panel is closed.
        PlatformRegistry.setAccountId("google", "g-panel");
        PlatformRegistry.setAccountId("facebook", "f-panel");

        List<TTUserInfoResult> binds = new ArrayList<>();
        // This onSuccess appends every result and does not set ok, so binds, not await, shows that
        // one callback got both panel binds.
        service.openVisitorBindPanel(game, new AccountTestSupport.Answer<TTUserInfoResult>() {
            @Override
            public void onSuccess(TTUserInfoResult result) {
                binds.add(result);
            }
        });
        AccountManagementActivity panel = opened(AccountManagementActivity.class);
        // multiBindStatus is set while the bind panel is open and cleared once it is closed.
        assertTrue(AccountConstants.Settings.multiBindStatus);
        ViewGroup entries = panel.findViewById(R.id.gsdk_account_bind_entries);
        // Entries show up on the main looper, so the test waits until the "google" entry exists
        // before clicking.
        AccountTestSupport.waitFor(() -> entries.findViewWithTag("google") != null);
        entries.findViewWithTag("google").performClick();
        AccountTestSupport.waitFor(() -> binds.size() == 1 && entries.findViewWithTag("facebook") != null);
        entries.findViewWithTag("facebook").performClick();
        // Once both platforms are bound the entry list is empty, and the callback has been called
        // twice.
        AccountTestSupport.waitFor(() -> binds.size() == 2 && entries.getChildCount() == 0);
        assertEquals(2, binds.size());
        assertTrue(((TextView) panel.findViewById(R.id.gsdk_account_bindings)).getText().toString().contains("google"));
        panel.findViewById(R.id.gsdk_account_management_close).performClick();
        assertFalse(AccountConstants.Settings.multiBindStatus);
        PlatformRegistry.setAccountId("google", PlatformRegistry.DEFAULT_ACCOUNT_ID);
        PlatformRegistry.setAccountId("facebook", PlatformRegistry.DEFAULT_ACCOUNT_ID);

        AccountTestSupport.Answer<TTUserInfoResult> bindCancel = answer();
        service.openVisitorBindPanel(game, bindCancel);
        opened(AccountManagementActivity.class).findViewById(R.id.gsdk_account_management_close).performClick();
        // Closing the bind panel without binding fails the callback with code 2; the switch panel
        // below does the same.
        assertEquals(2, bindCancel.failure().gsdkError.getCode());

        AccountTestSupport.Answer<TTUserInfoResult> switchCancel = answer();
        service.openSwitchAccountPanel(game, switchCancel);
        opened(LoginActivity.class).findViewById(R.id.gsdk_account_login_close).performClick();
        assertEquals(2, switchCancel.failure().gsdkError.getCode());
    }

    @Test
    public void unconfiguredPlatformsAndTiktok() throws Exception {
        // A separate BaseGameActivity is the activity handed to the authorizer.
        BaseGameActivity activity = Robolectric.buildActivity(BaseGameActivity.class).setup().get();
        AccountAuthorizerImpl authorizer = new AccountAuthorizerImpl();
        authorizer.init(RuntimeEnvironment.getApplication());
        // After init, Google has a service (its id is set in AccountTestBase) while Twitter has
        // none.
        assertNotNull(PlatformRegistry.getService(GoogleAuthService.class));
        assertNull(PlatformRegistry.getService(TwitterAuthService.class));
        List<Resource<UserInfoResponse>> heard = new ArrayList<>();
        // Authorizing Twitter with no service shows a toast and logs error_code -100001, but never
        // calls back: heard is still empty after the looper idles.
        authorizer.authorize(activity, LoginPlatform.Twitter, heard::add, null);
        assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
        assertEquals(-100001, AppLogHelper.lastEvent("gsdk_auth_login").getJSONObject("extra").optInt("error_code"));
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());

        AccountTestSupport.Answer<TTUserInfoResult> twitter = answer();
        // Login type 7 fails with the same -100001 code.
        run(() -> service.loginWithoutUI(game, 7, twitter), LoginActivity.class, twitter);
        assertEquals(-100001, twitter.failure().gsdkError.getCode());

        // Setting the Tiktok id and calling init again registers Tiktok. With appInstalled false,
        // the support check is false and authorize answers at once, with -105021 in heard.get(0).
        AccountConstants.Settings.tiktokPlatFormId = "t-1";
        authorizer.init(RuntimeEnvironment.getApplication());
        TiktokAuthService.appInstalled = false;
        assertFalse(authorizer.isAppInstalledAndSupportAuthorization(activity, LoginPlatform.Tiktok));
        authorizer.authorize(activity, LoginPlatform.Tiktok, heard::add, null);
        assertEquals(-105021, heard.get(0).data.code);
        TiktokAuthService.appInstalled = true;
        assertTrue(authorizer.isAppInstalledAndSupportAuthorization(activity, LoginPlatform.Tiktok));
        authorizer.onDestroy();
        AccountConstants.Settings.tiktokPlatFormId = null;
        TiktokAuthService.appInstalled = false;

        int[] forwarded = new int[1];
        // Registers a Twitter service whose onActivityResult only counts calls.
        PlatformRegistry.init(activity, () -> new TwitterAuthService() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
                forwarded[0]++;
            }
        });
        AccountConstants.Settings.twitterPlatFormId = "t-1";
        // After one Twitter authorize, two activity results are passed in, and only one reaches
        // the service.
        authorizer.authorize(activity, LoginPlatform.Twitter, r -> { }, null);
        authorizer.onActivityResult(1, -1, null);
        authorizer.onActivityResult(1, -1, null);
        AccountConstants.Settings.twitterPlatFormId = null;
        assertEquals(1, forwarded[0]);
    }

    @Test
    public void forceRebindMovesABindingWithTheTaskTicket() {
        AccountTestSupport.Answer<TTUserInfoResult> first = answer();
        // Visitor a binds Google; then visitor b is created and becomes the current user.
        long a = run(() -> service.createVisitor(game, first), LoginActivity.class, first).data.getUserId();
        AccountTestSupport.Answer<TTUserInfoResult> google = answer();
        run(() -> service.authBindWithoutUI(game, GOOGLE, null, google), AccountManagementActivity.class, google);
        google.success();
        AccountTestSupport.Answer<TTUserInfoResult> second = answer();
        long b = run(() -> service.createVisitor(game, second), LoginActivity.class, second).data.getUserId();

        AccountTestSupport.Answer<TTUserInfoResult> noTicket = answer();
        // Ticket 0 fails with the server's bad-ticket code. Ticket 42 moves the Google binding
        // from a to b, so only b holds it afterwards.
        run(() -> service.forceRebindWithoutUI(game, GOOGLE, 0, noTicket), AccountManagementActivity.class, noTicket);
        assertEquals(AccountServer.ERROR_BAD_TICKET, noTicket.failure().gsdkError.getExtraErrorCode());
        AccountTestSupport.Answer<TTUserInfoResult> rebind = answer();
        run(() -> service.forceRebindWithoutUI(game, GOOGLE, 42, rebind), AccountManagementActivity.class, rebind);
        assertEquals(b, rebind.success().data.getUserId());
        assertTrue(server.user(b).bindings.containsKey(GOOGLE));
        assertFalse(server.user(a).bindings.containsKey(GOOGLE));
    }
}
