// Stand-in for the Twitter sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class TwitterPlatform implements PlatformRegistry.Platform {
    public final String key;
    public final String secret;

    public TwitterPlatform(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    @Override
    public Object createService() {
        return new TwitterAuthService();
    }
}
