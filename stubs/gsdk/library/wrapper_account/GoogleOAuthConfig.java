// Stand-in for the Google sign-in SDK's OAuth settings; registered as they are.
package gsdk.library.wrapper_account;

public class GoogleOAuthConfig implements PlatformRegistry.Platform {
    public final String authorizationUrl;
    public final String tokenUrl;
    public final String webAppId;

    public GoogleOAuthConfig(String authorizationUrl, String tokenUrl, String webAppId) {
        this.authorizationUrl = authorizationUrl;
        this.tokenUrl = tokenUrl;
        this.webAppId = webAppId;
    }

    @Override
    public Object createService() {
        return this;
    }
}
