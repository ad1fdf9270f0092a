// Stand-in for the LINE sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class LinePlatform implements PlatformRegistry.Platform {
    public final String channelId;

    public LinePlatform(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public Object createService() {
        return new LineAuthService();
    }
}
