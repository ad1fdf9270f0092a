// Stand-in for the Google sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class GooglePlatform implements PlatformRegistry.Platform {
    public final String appId;

    public GooglePlatform(String appId) {
        this.appId = appId;
    }

    @Override
    public Object createService() {
        return new GoogleAuthService();
    }
}
