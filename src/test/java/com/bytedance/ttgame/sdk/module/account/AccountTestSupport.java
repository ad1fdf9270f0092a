/*
 * Starts the SDK against a fresh AccountServer for tests that don't extend AccountTestBase, with a
 * service initialised without any platform ids. It also holds Answer and waitFor, which turn
 * callbacks into values: await polls the main looper through waitFor until a callback has fired.
 * Email helpers chain code sending, registration and login on top of these.
 */
package com.bytedance.ttgame.sdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.bytedance.ttgame.base.GSDKError;
import com.bytedance.ttgame.core.GameSdk;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.sdk.module.account.api.TTUserInfoResult;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gsdk.library.wrapper_account.PassportSdk;
import stubs.server.AccountServer;

/** Starts the SDK against a fresh account server and waits for callbacks on the main looper. */
class AccountTestSupport {
    final AccountServer server;
    final TTAccountService service = new TTAccountService();
    final Activity activity;

    AccountTestSupport() throws Exception {
        server = new AccountServer().start();
        SdkConfig config = new SdkConfig();
        config.appId = "1234";
        config.channel = "gp";
        // channelOp is left unset here, unlike in AccountTestBase.
        config.accountServerUrl = server.url();
        config.ipv6ProbeAddress = "::1";
        GameSdk.start(RuntimeEnvironment.getApplication(), config);
        // init(null) configures no platforms; EmailAccountTest calls init again with a Google id
        // when it needs one.
        service.init(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records the one answer of a callback. */
    static class Answer<T> implements ICallback<T> {
        /**
         * Null until a callback fires, then true for onSuccess and false for onFailed. A later
         * callback overwrites both fields.
         */
        Boolean ok;
        T value;

        @Override
        public void onSuccess(T result) {
            ok = true;
            value = result;
        }

        @Override
        public void onFailed(T result) {
            ok = false;
            value = result;
        }

        /**
         * Returns even when the callback failed; it fails only if no callback came within
         * waitFor's limit.
         */
        Answer<T> await() {
            waitFor(() -> ok != null);
            assertNotNull("no answer", ok);
            return this;
        }

        T success() {
            await();
            // The value's text is the failure message, so a wrong outcome shows what actually
            // arrived.
            assertEquals(String.valueOf(value), true, ok);
            return value;
        }

        T failure() {
            await();
            assertEquals(String.valueOf(value), false, ok);
            return value;
        }
    }

    /** Runs the main looper until done holds, for at most about five seconds. */
    static void waitFor(BooleanSupplier done) {
        // The condition is checked before each round, and there are at most 1000 rounds with a 5
        // ms sleep, so about 5 s plus idling time. On timeout it returns silently, and callers
        // assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers email with a mailed code and logs it in; returns the login result. */
    TTUserInfoResult emailAccount(String email, String password) {
        Answer<GSDKError> sent = new Answer<>();
        // Code type 1 comes before registration, and lastCode reads back the code that was just
        // sent.
        service.emailSendCode(activity, email, 1, sent);
        sent.success();
        Answer<GSDKError> registered = new Answer<>();
        service.emailRegisterAccount(activity, email, password, PassportSdk.lastCode(email), registered);
        registered.success();
        return emailLogin(email, password).success();
    }

    Answer<TTUserInfoResult> emailLogin(String email, String password) {
        Answer<TTUserInfoResult> login = new Answer<>();
        service.emailLogin(activity, email, password, login);
        // Waits without checking the outcome, so callers pick success or failure.
        return login.await();
    }
}
