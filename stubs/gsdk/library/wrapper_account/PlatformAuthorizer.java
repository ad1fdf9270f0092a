// Stand-in for the sign-in SDKs' authorizer: an authorization ends at once, on the main thread, with
// a bundle carrying the platform, the account id and a token fixed by the two (PlatformRegistry.setAccountId).
package gsdk.library.wrapper_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PlatformAuthorizer {
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_UID = "uid";
    public static final String KEY_TOKEN = "access_token";

    private final String platform;

    protected PlatformAuthorizer(String platform) {
        this.platform = platform;
    }

    public static String tokenFor(String platform, String accountId) {
        return platform + "-token-" + accountId;
    }

    public PlatformAuthorizer authorize(Activity activity, AuthResultCallback callback) {
        return answer(callback);
    }

    protected PlatformAuthorizer answer(AuthResultCallback callback) {
        String uid = PlatformRegistry.accountId(platform);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (uid == null) {
                AuthError error = new AuthError();
                error.isCancel = true;
                error.platformErrorCode = "-1";
                error.platformErrorMsg = "cancelled";
                callback.onError(error);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString(KEY_PLATFORM, platform);
            bundle.putString(KEY_UID, uid);
            bundle.putString(KEY_TOKEN, tokenFor(platform, uid));
            callback.onSuccess(bundle);
        });
        return this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
