// Stand-in for the Twitter sign-in SDK's service.
package gsdk.library.wrapper_account;

public class TwitterAuthService extends PlatformAuthorizer {
    public TwitterAuthService() {
        super("twitter");
    }
}
