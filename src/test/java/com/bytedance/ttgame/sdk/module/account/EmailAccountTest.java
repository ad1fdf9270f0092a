/*
 * Runs email sign-up, login, password reset and bad input through TTAccountService, each test on
 * its own AccountTestSupport. It also checks that failures still reach the caller when no passport
 * user is saved, channelOp is unset or the server is stopped. @After stops the server of whichever
 * AccountTestSupport the test built.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.sdk.module.account.api.TTAccountConfig;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gsdk.library.tt_sdk_account_impl.AccountErrorCodeMapper;
import gsdk.library.wrapper_account.PassportSdk;
import gsdk.library.wrapper_applog.AppLogHelper;

@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    private AccountTestSupport sdk;

    @After
    public void stop() {
        // sdk is null if a test failed before building it.
        if (sdk != null) sdk.server.stop();
    }

    @Test
    public void registerLoginResetAndLoginAgain() throws Exception {
        sdk = new AccountTestSupport();
        String email = "player@example.com";
        TTUserInfoResult first = sdk.emailAccount(email, "password1");
        assertEquals(0, first.gsdkError.getCode());
        assertEquals(17, first.data.getUserType());
        assertTrue(sdk.service.isLogin());
        // The login's app log event reports status 0.
        assertEquals(0, AppLogHelper.lastEvent("gsdk_email_login").getJSONObject("category").getInt("status"));

        AccountTestSupport.Answer<GSDKError> sent = new AccountTestSupport.Answer<>();
        // Code type 2 is logged with operation "modify_password" and comes before the reset that
        // uses that code.
        sdk.service.emailSendCode(sdk.activity, email, 2, sent);
        sent.success();
        assertEquals("modify_password", AppLogHelper.lastEvent("gsdk_email_send_code_result").getString("operation"));
        AccountTestSupport.Answer<GSDKError> reset = new AccountTestSupport.Answer<>();
        sdk.service.emailResetPassword(sdk.activity, email, "password2", PassportSdk.lastCode(email), reset);
        reset.success();

        // After the reset the old password fails with EMAIL_WRONG_PASSWORD, and the new one logs
        // in the same user.
        TTUserInfoResult old = sdk.emailLogin(email, "password1").failure();
        assertEquals(AccountErrorCodeMapper.EMAIL_WRONG_PASSWORD, old.gsdkError.getCode());
        TTUserInfoResult again = sdk.emailLogin(email, "password2").success();
        assertEquals(first.data.getUserId(), again.data.getUserId());
        assertEquals(17, again.data.getUserType());
    }

    @Test
    public void mistakesAnswerWithTheirCodes() throws Exception {
        sdk = new AccountTestSupport();
        // An empty email or an empty password both give -105063, and a seven-character password
        // gives -105060.
        assertEquals(-105063, sdk.emailLogin("", "password1").failure().gsdkError.getCode());
        assertEquals(-105063, sdk.emailLogin("a@example.com", "").failure().gsdkError.getCode());
        assertEquals(-105060, sdk.emailLogin("a@example.com", "1234567").failure().gsdkError.getCode());

        AccountTestSupport.Answer<GSDKError> badType = new AccountTestSupport.Answer<>();
        sdk.service.emailSendCode(sdk.activity, "a@example.com", 3, badType);
        // Code type 3 fails with -105999, while types 1 and 2 succeed in these tests.
        assertEquals(-105999, badType.failure().getCode());

        String email = "newcomer@example.com";
        AccountTestSupport.Answer<GSDKError> sent = new AccountTestSupport.Answer<>();
        sdk.service.emailSendCode(sdk.activity, email, 1, sent);
        sent.success();
        // Picks a code that surely differs from the one sent: "111111" if the sent code is
        // "000000", else "000000".
        String wrongCode = "000000".equals(PassportSdk.lastCode(email)) ? "111111" : "000000";
        AccountTestSupport.Answer<GSDKError> register = new AccountTestSupport.Answer<>();
        sdk.service.emailRegisterAccount(sdk.activity, email, "password1", wrongCode, register);
        GSDKError error = register.failure();
        assertEquals(AccountErrorCodeMapper.EMAIL_WRONG_CODE, error.getCode());
        // The wrong-code failure also carries a nonzero extra code.
        assertNotEquals(0, error.getExtraErrorCode());
    }

    @Test
    public void everyAnswerReachesTheCallerWithoutChannelOpPassportLoginOrServer() throws Exception {
        sdk = new AccountTestSupport();
        AccountTestSupport.Answer<TTUserInfoResult> token = new AccountTestSupport.Answer<>();
        // No passport user is saved, so loginWithToken fails with -109800.
        sdk.service.loginWithToken(sdk.activity, token);
        assertEquals(-109800, token.failure().gsdkError.getCode());

        // Calls init again with a Google id, so login type 6 can succeed.
        sdk.service.init(new TTAccountConfig().setGooglePlatFormId("g-1"));
        AccountTestSupport.Answer<TTUserInfoResult> google = new AccountTestSupport.Answer<>();
        sdk.service.loginWithoutUI(sdk.activity, 6, google);
        // There is no opened helper here, so the started LoginActivity is built directly from the
        // next intent.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(sdk.activity).getNextStartedActivity()).setup();
        assertEquals(6, google.success().data.getUserType());

        sdk.emailAccount("one@example.com", "password1");
        sdk.emailAccount("two@example.com", "password2");
        sdk.server.stop();
        // With the server stopped, email login fails with -103001 and extra code -3000, the same
        // pair the login test sees offline.
        TTUserInfoResult offline = sdk.emailLogin("one@example.com", "password1").failure();
        assertEquals(-103001, offline.gsdkError.getCode());
        assertEquals(-3000, offline.gsdkError.getExtraErrorCode());
    }
}
