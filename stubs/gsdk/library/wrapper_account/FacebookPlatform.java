// Stand-in for the Facebook sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class FacebookPlatform implements PlatformRegistry.Platform {
    @Override
    public Object createService() {
        return new FacebookAuthService();
    }
}
