/*
 * Registers the social login platforms whose ids are configured and starts an authorization flow
 * for a chosen LoginPlatform. init must run before authorize: it hands an AccountConfigProvider to
 * AccountSdk, then for each non-empty platform id registers that platform with PlatformRegistry
 * and stores the id on the matching LoginPlatform constant. authorize looks up the platform's auth
 * service and wraps the caller's callback through AccountResponseManager. For most platforms it
 * keeps the returned PlatformAuthorizer in pendingAuthorizer so onActivityResult can forward the
 * activity result to it. A platform with no configured id ends in reportAuthorizeFailure, and
 * onDestroy releases the Kakao and TikTok services.
 */
package gsdk.library.tt_sdk_account_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.sdk.module.ui.BaseGameActivity;

import gsdk.library.wrapper_account.FacebookAuthService;
import gsdk.library.wrapper_account.GoogleAuthService;
import gsdk.library.wrapper_account.KakaoAuthService;
import gsdk.library.wrapper_account.LineAuthService;
import gsdk.library.wrapper_account.TiktokAuthService;
import gsdk.library.wrapper_account.TwitterAuthService;
import gsdk.library.wrapper_account.VkAuthService;
import gsdk.library.wrapper_account.GoogleOAuthConfig;
import gsdk.library.wrapper_account.PlatformAuthorizer;
import gsdk.library.wrapper_account.AuthResultCallback;
import gsdk.library.wrapper_account.AuthError;
import gsdk.library.wrapper_account.PlatformRegistry;
import gsdk.library.wrapper_account.TiktokAuthRequest;
import gsdk.library.wrapper_account.CaliforniaLduHelper;
import gsdk.library.wrapper_account.FacebookPlatform;
import gsdk.library.wrapper_account.GooglePlatform;
import gsdk.library.wrapper_account.KakaoPlatform;
import gsdk.library.wrapper_account.LinePlatform;
import gsdk.library.wrapper_account.TwitterPlatform;
import gsdk.library.wrapper_account.VkPlatform;
import gsdk.library.wrapper_account.AccountSdk;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class AccountAuthorizerImpl implements IAccountAuthorizer {
    /**
     * Requested alongside public_profile only when the facebook_friend_permission config flag is
     * on.
     */
    public static final String USER_FRIENDS = "user_friends";

    // Authorizer waiting for the result delivered to onActivityResult
    private PlatformAuthorizer pendingAuthorizer;

    @Override
    public void init(Context context) {
        // Runs before any platform registration, giving AccountSdk this module's network,
        // monitoring and security hooks through AccountConfigProvider.
        AccountSdk.init(new AccountConfigProvider(context));

        // Every block below follows one rule: a platform is registered and its id stored only when
        // its platform id is non-empty. authorize checks the same config field, so a platform that
        // was never registered is never looked up.
        if (!TextUtils.isEmpty(AppConfigHolder.config.facebookPlatFormId)) {
            // 设置 Facebook 登录 ldu california
            CaliforniaLduHelper.setEnableLDUForCalifornia();
            PlatformRegistry.init(context, new FacebookPlatform());

            // LoginPlatform constants are single shared instances, so this id is visible to every
            // later reader in the process.
            LoginPlatform.Facebook.setPlatformId(
                    AppConfigHolder.config.facebookPlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.googlePlatFormId)) {

            // Google needs two registrations: the platform itself with the app id, and an OAuth
            // config built from the authorization endpoint, the token endpoint and the web app id.
            PlatformRegistry.init(context, new GooglePlatform(AppConfigHolder.config.sGoogleAppId));
            PlatformRegistry.init(context,
                    new GoogleOAuthConfig(
                            "https://accounts.google.com/o/oauth2/v2/auth",
                            "https://www.googleapis.com/oauth2/v4/token",
                            AppConfigHolder.config.sGoogleWebAppId));
            LoginPlatform.Google.setPlatformId(
                    AppConfigHolder.config.googlePlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.linePlatFormId)) {
            PlatformRegistry.init(context, new LinePlatform(AppConfigHolder.config.sLineChannelId));
            LoginPlatform.Line.setPlatformId(
                    AppConfigHolder.config.linePlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.twitterPlatFormId)) {
            // Unlike Facebook and Kakao, Twitter is registered with both a key and a secret from
            // the config.
            PlatformRegistry.init(context, new TwitterPlatform(
                    AppConfigHolder.config.sTwitterKey,
                    AppConfigHolder.config.sTwitterSecret));
            LoginPlatform.Twitter.setPlatformId(
                    AppConfigHolder.config.twitterPlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.kakaoTalkPlatFormId)) {
            PlatformRegistry.init(context, new KakaoPlatform());
            LoginPlatform.Kakao.setPlatformId(
                    AppConfigHolder.config.kakaoTalkPlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.vkPlatFormId)) {
            PlatformRegistry.init(context, new VkPlatform());
            LoginPlatform.Vk.setPlatformId(
                    AppConfigHolder.config.vkPlatFormId);
        }

        if (!TextUtils.isEmpty(AppConfigHolder.config.tiktokPlatFormId)) {
            // TikTok is registered with its key only; the request details are built later, in
            // authorize.
            PlatformRegistry.init(context, new TiktokPlatform(
                    AppConfigHolder.config.tiktokKey));

            LoginPlatform.Tiktok.setPlatformId(
                    AppConfigHolder.config.tiktokPlatFormId);
        }
    }

    @Override
    public void authorize(Activity activity, LoginPlatform platform,
            AuthCallbacks.Callback authCallback, String bindScene) {
        // Delegates to the five-argument form with isNeedSecCaptcha set to false.
        authorize(activity, platform, authCallback, bindScene, false);
    }

    @Override
    public void authorize(Activity activity, LoginPlatform platform,
            @NonNull AuthCallbacks.Callback authCallback, String bindScene, boolean isNeedSecCaptcha) {
        // A null platform only shows the not-implemented toast and returns, so the callback is
        // never called.
        if(platform == null) {
            Toast.makeText(activity, "The function has not been implemented yet, please wait a moment...", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (platform) {
            case Facebook:

                if (!TextUtils.isEmpty(AppConfigHolder.config.facebookPlatFormId)) {
                    // With the friend permission on, the request asks for public_profile plus
                    // user_friends; otherwise it asks for public_profile only. Both branches pass
                    // the same wrapped callback.
                    if (AppConfigHolder.config.facebook_friend_permission) {
                        pendingAuthorizer = PlatformRegistry.getService(FacebookAuthService.class).loginWithReadPermissions(activity, PermissionUtils.withList(new String[]{"public_profile", USER_FRIENDS}),
                                AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                    } else {
                        pendingAuthorizer = PlatformRegistry.getService(FacebookAuthService.class).loginWithReadPermissions(activity, PermissionUtils.withList(new String[]{"public_profile"}),
                                AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                    }
                } else {
                    reportAuthorizeFailure(platform, activity);
                }


                break;
            case Google:

                // Only when the SDK config exists and its channel op equals the given value is any
                // current Google session signed out before authorizing. getSdkConfig is
                // null-checked before getChannelOp is read.
                if (ModuleManager.INSTANCE.getService(IMainInternalService.class).getSdkConfig() != null && ModuleManager.INSTANCE.getService(IMainInternalService.class).getSdkConfig().getChannelOp().equals("bsdkintl")) {
                    GoogleAuthService googleAuthService =
                            PlatformRegistry.getService(GoogleAuthService.class);
                    if (googleAuthService != null) {
                        googleAuthService.googleSignOut();
                    }
                }
                if (!TextUtils.isEmpty(AppConfigHolder.config.googlePlatFormId)) {
                    // Marks the shared Google constant with auth 1, and the same 1 is passed to
                    // authorize. The value stays on the enum for every later reader.
                    platform.setAuth(1);
                    // A NullPointerException from the lookup or the call is only logged. In that
                    // case pendingAuthorizer keeps its previous value and no callback is made from
                    // here.
                    try {
                        pendingAuthorizer = PlatformRegistry.getService(GoogleAuthService.class)
                                .authorize(activity, 1,
                                        AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                    } catch (NullPointerException e) {
                        Timber.tag("GSDK").e(e.getLocalizedMessage());
                    }
                } else {
                    reportAuthorizeFailure(platform, activity);
                }

                break;

            case Twitter:

                if (!TextUtils.isEmpty(AppConfigHolder.config.twitterPlatFormId)) {
                    pendingAuthorizer = PlatformRegistry.getService(TwitterAuthService.class)
                            .authorize(activity, AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                } else {
                    reportAuthorizeFailure(platform, activity);
                }

                break;

            case Line:

                if (!TextUtils.isEmpty(AppConfigHolder.config.linePlatFormId)) {
                    pendingAuthorizer = PlatformRegistry.getService(LineAuthService.class)
                            .authorize(activity, AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                } else {
                    reportAuthorizeFailure(platform, activity);
                }

                break;

            case Kakao:

                if (!TextUtils.isEmpty(AppConfigHolder.config.kakaoTalkPlatFormId)) {
                    pendingAuthorizer = PlatformRegistry.getService(KakaoAuthService.class)
                            .authorize(activity, AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                } else {
                    reportAuthorizeFailure(platform, activity);
                }

                break;

            case Vk:

                if (!TextUtils.isEmpty(AppConfigHolder.config.vkPlatFormId)) {
                    pendingAuthorizer = PlatformRegistry.getService(VkAuthService.class)
                            .authorize(activity, AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                } else {
                    reportAuthorizeFailure(platform, activity);
                }

                break;

            case Tiktok:

                if (!TextUtils.isEmpty(AppConfigHolder.config.tiktokPlatFormId)) {
                    // TikTok asks only for the user.info.basic scope. The state string and the
                    // local entry activity name travel with the request.
                    Set<String> scopes = new HashSet<String>();
                    scopes.add("user.info.basic");

                    TiktokAuthRequest request = new TiktokAuthRequest().new Builder()
                            .setScopes(scopes)
                            .setState("tiktok_authorize")
                            .setCallerLocalEntry("com.bytedance.ttgame.sdk.module.account.login.ui.TiktokEntryActivity")
                            .build();
                    TiktokAuthService tiktokAuthService =
                            PlatformRegistry.getService(TiktokAuthService.class);
                    // Unlike the other branches, this one stores no pendingAuthorizer, so
                    // onActivityResult does not forward TikTok results.
                    if (tiktokAuthService.isAppSupportAuthorization(activity)) {
                        tiktokAuthService.authorize(activity,
                                request,
                                AccountResponseManager.getInstance().authorizeCallback(activity, platform, authCallback, bindScene, isNeedSecCaptcha));
                    } else {
                        // When the TikTok app cannot authorize, a built AuthError with code
                        // -105021 and the localized not-installed message goes to the same wrapped
                        // callback, so callers handle it on the normal error path.
                        AuthError authError = new AuthError();
                        authError.platformErrorCode = String.valueOf(-105021);
                        authError.platformErrorMsg = activity.getApplication()
                                .getResources().getString(R.string.gsdk_account_tiktok_not_installed);
                        AccountResponseManager.getInstance().authorizeCallback(activity,
                                platform, authCallback, bindScene, isNeedSecCaptcha)
                                .onError(authError);
                    }
                } else {
                    reportAuthorizeFailure(platform, activity);
                }
                break;

            default:
                // Enum values with no branch here, such as SuccessionCode, PASSWORD and Email, get
                // the not-implemented toast and no callback.
                Toast.makeText(activity, "The function has not been implemented yet, please wait a moment...", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards once and then clears the field, so the first result consumes the pending
        // authorizer whatever its requestCode. A later result reaches no authorizer until
        // authorize runs again.
        if (pendingAuthorizer != null) {
            pendingAuthorizer.onActivityResult(requestCode, resultCode, data);
        }
        pendingAuthorizer = null;

    }

    /**
     * Each call returns a new callback that logs and hands results to LoginUiHelper. On error the
     * message is "error <code> <msg>": for example, code "-105021" and msg "x" give "error -105021
     * x". A null AuthError is only logged.
     */
    public static AuthResultCallback simpleCallback() {
        return new AuthResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                Timber.tag("AuthTrace").d("onSuccess: ");
                LoginUiHelper.onSuccess(bundle);
            }

            @Override
            public void onError(AuthError authError) {
                Timber.tag("AuthTrace").d("onError: ");
                if (authError != null)
                    LoginUiHelper.onError("error " + authError.platformErrorCode + " " + authError.platformErrorMsg);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Each service is released only when the registry returns a non-null instance for it.
        KakaoAuthService kakaoAuthService =
                PlatformRegistry.getService(KakaoAuthService.class);
        if (kakaoAuthService != null) {
            //kakao login clean
            kakaoAuthService.onDestroy();
        }

        TiktokAuthService tiktokAuthService =
                PlatformRegistry.getService(TiktokAuthService.class);
        if (tiktokAuthService != null) {
            //TikTok login clean
            tiktokAuthService.onDestroy();
        }
    }

    /**
     * The loading dialog is dismissed and the failure toast shown only when the context is a
     * BaseGameActivity. The monitor event, with CODE_AUTH_FAIL, the localized message and the
     * platform name from UserTypeMapper, is sent for any non-null context.
     */
    private void reportAuthorizeFailure(LoginPlatform platform, Context context) {
        if (context instanceof BaseGameActivity) {
            ((BaseGameActivity) context).dismissLoadingDialog();
            Toast.makeText(context, R.string.gsdk_account_authorization_failure, Toast.LENGTH_SHORT).show();
        }

        int errorCode = AccountResponseManager.CODE_AUTH_FAIL;
        String errorMsg;

        if (context != null) {
            errorMsg = context.getResources().getString(R.string.gsdk_account_authorization_failure);
            LogoutMonitor.authLoginFailMonitor(errorCode, "" + errorCode, errorMsg, UserTypeMapper.getPlatformNameByUserType(UserTypeMapper.getUserType(platform)), "passport_fail");
        }
    }

    @Override
    public boolean isAppInstalledAndSupportAuthorization(Activity activity, LoginPlatform platform) {
        if(platform == null) {
            Toast.makeText(activity, "The function has not been implemented yet, please wait a moment...", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only TikTok is answered by its service, and only when its platform id is configured.
        // Every other case, including an unconfigured TikTok, falls through to the toast and
        // returns false.
        switch (platform) {
            case Tiktok:

                if (!TextUtils.isEmpty(AppConfigHolder.config.tiktokPlatFormId)) {
                    TiktokAuthService tiktokAuthService = PlatformRegistry.getService(TiktokAuthService.class);
                    return tiktokAuthService.isAppSupportAuthorization(activity);
                }

                break;

            default:
                break;
        }
        Toast.makeText(activity, "The function has not been implemented yet, please wait a moment...", Toast.LENGTH_SHORT).show();

        return false;
    }

}
