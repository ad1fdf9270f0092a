// Stand-in for the token SDK's manager: keeps the settings it is started with.
package gsdk.library.wrapper_account;

import android.content.Context;

public final class TokenManager {
    private static TokenConfig config;

    private TokenManager() {
    }

    public static void initialize(Context context, TokenConfig tokenConfig) {
        config = tokenConfig;
    }

    public static TokenConfig getConfig() {
        return config;
    }
}
