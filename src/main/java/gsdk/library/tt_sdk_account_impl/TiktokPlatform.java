/*
 * Registers one sign-in platform with the platform registry: it keeps the client key it was built
 * with and returns a new TiktokAuthService on each createService call.
 */
package gsdk.library.tt_sdk_account_impl;

import gsdk.library.wrapper_account.PlatformRegistry;
import gsdk.library.wrapper_account.TiktokAuthService;

/** Registers TikTok sign-in with the app's client key. */
public class TiktokPlatform implements PlatformRegistry.Platform {
    public final String clientKey;

    public TiktokPlatform(String clientKey) {
        this.clientKey = clientKey;
    }

    @Override
    public Object createService() {
        return new TiktokAuthService();
    }
}
