/*
 * Gives each login and platform test a fresh AccountServer, a started SDK pointed at it and a
 * TTAccountService configured with Google and Facebook ids, a sort order and a closable panel. It
 * also offers opened, to run the screen a call started, and answer, to make callback recorders.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.sdk.module.account.api.TTAccountConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import gsdk.library.tt_sdk_account_impl.AccountResponseManager;
import stubs.server.AccountServer;

/** Starts the SDK with Google and Facebook configured, against a fresh account server stand-in. */
abstract class AccountTestBase {
    AccountServer server;
    SdkConfig sdkConfig = new SdkConfig();
    TTAccountService service = new TTAccountService();
    Activity game;

    @Before
    public void start() throws Exception {
        // The server starts first because its url goes into the SDK config.
        server = new AccountServer().start();
        sdkConfig.appId = "1234";
        sdkConfig.channel = "gp";
        sdkConfig.channelOp = "bsdkintl";
        sdkConfig.accountServerUrl = server.url();
        sdkConfig.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), sdkConfig);
        // Drops any user info still held before the service is initialised.
        AccountResponseManager.getInstance().setTTUserInfo(null);
        service.init(new TTAccountConfig().setGooglePlatFormId("g-1").setFacebookPlatFormId("f-1")
                .setSort(Arrays.asList("google", "visitor", "facebook")).setLoginPanelCanBeClosed(true));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        AccountResponseManager.getInstance().setTTUserInfo(null);
    }

    /** Opens the activity the game just started, as the system would. */
    <T extends Activity> T opened(Class<T> cls) {
        // Takes the next intent the game started and removes it from the queue. If nothing was
        // started it is null, and getComponent throws NullPointerException.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the activity from the same intent, so it sees the extras the service put in.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T> AccountTestSupport.Answer<T> answer() {
        return new AccountTestSupport.Answer<>();
    }
}
