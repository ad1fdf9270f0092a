/*
 * Robolectric tests of account service jobs, run through AccountTestSupport, which supplies the
 * service, an activity and a server whose users can be looked up. Each call takes an Answer, read
 * afterwards with success() or failure(). Server refusals are expected as GSDKError code -105999
 * carrying the server's code as the extra code; serverCode unpacks it for comparison with
 * AccountServerExtras constants. The After method stops the server a test started.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.api.ChainPermissionResponse;
import com.bytedance.ttgame.sdk.module.account.api.FriendChainInfoResponse;
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback;
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback;
import com.bytedance.ttgame.sdk.module.account.api.ReleaseGuestResult;
import com.bytedance.ttgame.sdk.module.account.api.TTAccountCodeResult;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeInfo;
import com.bytedance.ttgame.sdk.module.account.api.TTSuccessionCodeResult;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import gsdk.library.wrapper_applog.AppLogHelper;
import stubs.server.AccountServerExtras;

/** The code, visitor release, friend chain and age gate jobs, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Null until a test builds it, which is why stop checks it before stopping the server.
     */
    private AccountTestSupport sdk;

    @After
    public void stop() {
        if (sdk != null) sdk.server.stop();
    }

    /**
     * Asserts the outer code shared by all server refusals, then returns the server-specific extra
     * code.
     */
    private static int serverCode(GSDKError error) {
        assertEquals(-105999, error.getCode());
        return error.getExtraErrorCode();
    }

    @Test
    public void codesMadeForOneAccountLogItInAfterAnother() throws Exception {
        sdk = new AccountTestSupport();
        // The id of the account that the codes made below must later log back into.
        long first = sdk.emailAccount("first@example.com", "password1").data.getUserId();

        AccountTestSupport.Answer<TTSuccessionCodeResult> created = new AccountTestSupport.Answer<>();
        sdk.service.createSuccessionCode("quote-pass", created);
        String oldCode = created.success().successionCode;
        AccountTestSupport.Answer<TTSuccessionCodeResult> changed = new AccountTestSupport.Answer<>();
        // Changing issues a code that differs from the created one, and the query must return the
        // changed code.
        sdk.service.changeSuccessionCode(sdk.activity, "quote-pass2", changed);
        String code = changed.success().successionCode;
        assertNotEquals(oldCode, code);
        AccountTestSupport.Answer<TTSuccessionCodeResult> queried = new AccountTestSupport.Answer<>();
        sdk.service.querySuccessionCode(queried);
        assertEquals(code, queried.success().successionCode);

        AccountTestSupport.Answer<TTAccountCodeResult> accountCode = new AccountTestSupport.Answer<>();
        sdk.service.createAccountCode("code-pass1", accountCode);
        String number = accountCode.success().accountCode;
        AccountTestSupport.Answer<TTAccountCodeResult> accountQuery = new AccountTestSupport.Answer<>();
        sdk.service.queryAccountCode(accountQuery);
        assertEquals(number, accountQuery.success().accountCode);
        AccountTestSupport.Answer<TTAccountCodeResult> modified = new AccountTestSupport.Answer<>();
        // The password change through the account code is logged under account_modify_password_res
        // with way account_code and result 0.
        sdk.service.modifyAccountPassword(sdk.activity, "code-pass1", "code-pass2", modified);
        modified.success();
        JSONObject event = AppLogHelper.lastEvent("account_modify_password_res");
        assertEquals("account_code", event.getString("way"));
        assertEquals(0, event.getInt("result"));

        // Signing up a second account switches the session. The queries below run as that account,
        // which has no succession code and, not being a visitor, cannot be released.
        long second = sdk.emailAccount("second@example.com", "password2").data.getUserId();
        assertNotEquals(first, second);
        AccountTestSupport.Answer<TTSuccessionCodeResult> none = new AccountTestSupport.Answer<>();
        sdk.service.querySuccessionCode(none);
        assertEquals(AccountServerExtras.ERROR_NO_SUCCESSION_CODE, serverCode(none.failure().gsdkError));
        AccountTestSupport.Answer<ReleaseGuestResult> notVisitor = new AccountTestSupport.Answer<>();
        sdk.service.releaseGuest(notVisitor);
        assertEquals(AccountServerExtras.ERROR_NOT_VISITOR, serverCode(notVisitor.failure().gsdkError));

        // Pairs each code with the other one's password: the new code with the old password, then
        // the replaced code with the new password. Both are refused, so changing the code also
        // retires the old one.
        for (String[] wrong : new String[][]{{code, "quote-pass"}, {oldCode, "quote-pass2"}}) {
            AccountTestSupport.Answer<TTUserInfoResult> refused = new AccountTestSupport.Answer<>();
            sdk.service.loginNoUIWithSuccessionCode(sdk.activity, new TTSuccessionCodeInfo(wrong[0], wrong[1]), refused);
            assertEquals(AccountServerExtras.ERROR_WRONG_SUCCESSION_CODE, serverCode(refused.failure().gsdkError));
        }
        AccountTestSupport.Answer<TTUserInfoResult> succession = new AccountTestSupport.Answer<>();
        // Only the current code with its current password logs in, and it makes the first account
        // the signed-in user.
        sdk.service.loginNoUIWithSuccessionCode(sdk.activity, new TTSuccessionCodeInfo(code, "quote-pass2"), succession);
        assertEquals(first, succession.success().data.getUserId());
        assertEquals(first, sdk.service.getUserInfo().getUserId());

        AccountTestSupport.Answer<TTUserInfoResult> wrongPassword = new AccountTestSupport.Answer<>();
        // The password from before the change no longer works with the account code.
        sdk.service.accountCodeLogin(sdk.activity, number, "code-pass1", wrongPassword);
        assertEquals(AccountServerExtras.ERROR_WRONG_ACCOUNT_PASSWORD, serverCode(wrongPassword.failure().gsdkError));
        // Logs back in as the second account so the account-code login has to switch to a
        // different user.
        sdk.emailLogin("second@example.com", "password2").success();
        AccountTestSupport.Answer<TTUserInfoResult> byAccountCode = new AccountTestSupport.Answer<>();
        sdk.service.accountCodeLogin(sdk.activity, number, "code-pass2", byAccountCode);
        TTUserInfoResult login = byAccountCode.success();
        assertEquals(first, login.data.getUserId());
        assertEquals(100, login.data.getUserType());
    }

    @Test
    public void releasedVisitorIsGoneFromServerAndHistory() throws Exception {
        sdk = new AccountTestSupport();
        AccountTestSupport.Answer<UserInfoResponse> visitor = new AccountTestSupport.Answer<>();
        // Logs a visitor in directly through the API for device-1, then records the login with
        // onLoginSuccess so the user lands in the local user-info store.
        AccountResponseManager.request(AccountResponseManager.api().visitorLogin(true,
                Collections.singletonMap("device_id", "device-1")), resource -> {
            if (resource.data != null) visitor.onSuccess(resource.data);
        });
        UserInfoData data = visitor.success().data;
        AccountResponseManager.getInstance().onLoginSuccess(data, true);
        IMainInternalService main = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        assertEquals(data.userId, main.getUserInfoDao().getUserInfo(data.userId).userId);

        AccountTestSupport.Answer<ReleaseGuestResult> released = new AccountTestSupport.Answer<>();
        // Release must remove the visitor from the server and from the local store, and leave the
        // service logged out.
        sdk.service.releaseGuest(released);
        assertEquals(data.userId, released.success().userId);
        assertNull(sdk.server.user(data.userId));
        assertNull(main.getUserInfoDao().getUserInfo(data.userId));
        assertFalse(sdk.service.isLogin());
    }

    @Test
    public void friendChainAndAgeGate() throws Exception {
        sdk = new AccountTestSupport();
        long first = sdk.emailAccount("chain1@example.com", "password1").data.getUserId();
        AccountTestSupport.Answer<ChainPermissionResponse> permission = new AccountTestSupport.Answer<>();
        // With no permission yet, asking for chain info without the open flag is refused. Here the
        // server code comes back as extraErrorCode inside the JSON failure message, not as a
        // GSDKError.
        sdk.service.hasOpenFriendChainPermission(5, permission);
        assertFalse(permission.success().hasPermission());
        AccountTestSupport.Answer<FriendChainInfoResponse> closed = new AccountTestSupport.Answer<>();
        sdk.service.showFriendChainInfo(5, false, closed);
        assertEquals(AccountServerExtras.ERROR_NO_CHAIN_PERMISSION,
                new JSONObject(closed.failure().message).getInt("extraErrorCode"));
        AccountTestSupport.Answer<FriendChainInfoResponse> opened = new AccountTestSupport.Answer<>();
        // Passing true opens the chain; with no other accounts yet, the friend list is empty.
        sdk.service.showFriendChainInfo(5, true, opened);
        assertTrue(opened.success().data.isEmpty());

        // A second account made afterwards finds the first account at the head of its chain.
        sdk.emailAccount("chain2@example.com", "password2");
        AccountTestSupport.Answer<FriendChainInfoResponse> friends = new AccountTestSupport.Answer<>();
        sdk.service.showFriendChainInfo(5, true, friends);
        assertEquals(first, friends.success().data.get(0).userId);

        sdk.service.modifyAgeGateStatus(true);
        // The local switch reads back at once, while judge has to wait for the server, as the
        // comment below says.
        assertTrue(sdk.service.queryAgeGateStatus());
        Object[] judged = judge();
        // the switch travels to the server on its own request: ask until it has arrived
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(judged[0]); i++) judged = judge();
        assertEquals(true, judged[0]);
        // Before any birth date is given, the age reported alongside the need for a gate is -1.
        assertEquals(-1, judged[1]);

        Object[] gate = new Object[2];
        // Answers the dialog with 1 January 2000; DatePicker counts months from 0. It then expects
        // an age of at least 18, a pass, and no further gate from judge.
        sdk.service.ageGate(sdk.activity, new IAgeGateCallback() {
            @Override
            public void onSuccess(int age, boolean passed) {
                gate[0] = age;
                gate[1] = passed;
            }

            @Override
            public void onFailed(GSDKError error) {
                gate[0] = error;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) Shadows.shadowOf(dialog).getView();
        picker.updateDate(2000, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountTestSupport.waitFor(() -> gate[0] != null);
        assertTrue(String.valueOf(gate[0]), (Integer) gate[0] >= 18);
        assertEquals(true, gate[1]);
        assertEquals(false, judge()[0]);
    }

    /**
     * The success callback fills slot 0 with needAgeGate and slot 1 with age; a failure puts the
     * error in slot 0. The method waits until slot 0 is set, so callers test for Boolean true to
     * tell a result from an error.
     */
    private Object[] judge() {
        Object[] judged = new Object[2];
        sdk.service.judgeAgeGate(new IAccountAgeGateCallback() {
            @Override
            public void onSuccess(boolean needAgeGate, int age) {
                judged[0] = needAgeGate;
                judged[1] = age;
            }

            @Override
            public void onFailed(GSDKError error) {
                judged[0] = error;
            }
        });
        AccountTestSupport.waitFor(() -> judged[0] != null);
        return judged;
    }
}
