/*
 * Defines the contract that AccountAuthorizerImpl fulfils. Implementers must supply init, the
 * four-argument authorize and onActivityResult. The five-argument authorize, onDestroy and
 * authorizeForBind default to doing nothing, and isAppInstalledAndSupportAuthorization defaults to
 * false.
 */
package gsdk.library.tt_sdk_account_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bytedance.ttgame.sdk.module.callback.BindCallback;

public interface IAccountAuthorizer {

    void init(Context context);
    void authorize(Activity activity, LoginPlatform platform, AuthCallbacks.Callback authCallback, String bindScene);
    default void authorize(Activity activity, LoginPlatform platform, AuthCallbacks.Callback authCallback, String bindScene, boolean isNeedSecCaptcha) {};
    void onActivityResult(int requestCode, int resultCode, Intent data);
    default void onDestroy() {};

    default boolean isAppInstalledAndSupportAuthorization(Activity activity, LoginPlatform platform){return false;};
    default void authorizeForBind(Activity activity, LoginPlatform platform, BindCallback authCallback) {};
}
