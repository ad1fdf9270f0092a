// Stand-in for the Facebook sign-in SDK's login service.
package gsdk.library.wrapper_account;

import android.app.Activity;

import java.util.Collection;

public class FacebookAuthService extends PlatformAuthorizer {
    public FacebookAuthService() {
        super("facebook");
    }

    public PlatformAuthorizer loginWithReadPermissions(Activity activity, Collection<String> permissions,
            AuthResultCallback callback) {
        return answer(callback);
    }
}
