// Stand-in for the sign-in SDKs' result callback.
package gsdk.library.wrapper_account;

import android.os.Bundle;

public interface AuthResultCallback {
    void onSuccess(Bundle bundle);

    void onError(AuthError error);
}
