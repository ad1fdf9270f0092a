package gsdk.library.wrapper_net;

/**
 * The user's region and what it is bound to ("did", "uid" or none), and whether TNC configs are
 * checked against it.
 */
public class UserRegionProvider {

    private static final UserRegionProvider INSTANCE = new UserRegionProvider();

    private volatile boolean regionEnabled;
    private volatile String region = "";
    private volatile String source = "";

    public static UserRegionProvider getInstance() {
        return INSTANCE;
    }

    public void setUserRegion(boolean regionEnabled, String region, String source) {
        this.regionEnabled = regionEnabled;
        this.region = region == null ? "" : region;
        this.source = source == null ? "" : source;
    }

    public boolean isRegionEnabled() {
        return regionEnabled;
    }

    public String getRegion() {
        return region;
    }

    public String getSource() {
        return source;
    }
}
