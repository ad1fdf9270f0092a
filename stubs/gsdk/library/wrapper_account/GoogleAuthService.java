// Stand-in for the Google sign-in SDK's service; a sign-in stays until googleSignOut.
package gsdk.library.wrapper_account;

import android.app.Activity;

public class GoogleAuthService extends PlatformAuthorizer implements IGoogleAccountService {
    private boolean signedIn;

    public GoogleAuthService() {
        super("google");
    }

    public PlatformAuthorizer authorize(Activity activity, int type, AuthResultCallback callback) {
        signedIn = true;
        return answer(callback);
    }

    @Override
    public void googleSignOut() {
        signedIn = false;
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
