// Stand-in for the token SDK's manager.
package gsdk.library.wrapper_account;

import android.content.Context;

public final class TokenManager {
    private TokenManager() {
    }

    public static void initialize(Context context, TokenConfig tokenConfig) {
    }
}
