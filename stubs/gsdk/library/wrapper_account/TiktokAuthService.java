// Stand-in for the TikTok sign-in SDK's service: the TikTok app counts as not installed unless a
// test sets appInstalled.
package gsdk.library.wrapper_account;

import android.app.Activity;

public class TiktokAuthService extends PlatformAuthorizer {
    public static volatile boolean appInstalled = false;

    public TiktokAuthService() {
        super("tiktok");
    }

    public boolean isAppSupportAuthorization(Activity activity) {
        return appInstalled;
    }

    public void authorize(Activity activity, TiktokAuthRequest request, AuthResultCallback callback) {
        answer(callback);
    }

    public void onDestroy() {
    }
}
