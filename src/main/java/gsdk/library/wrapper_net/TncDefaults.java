package gsdk.library.wrapper_net;

/**
 * Where a TNC config came from, and the built-in config used while none is stored.
 */
public final class TncDefaults {

    public enum ConfigSource {
        TTSERVER(1), TTCACHE(2);

        public final int code;

        ConfigSource(int code) {
            this.code = code;
        }
    }

    private static final String DOMAIN_DEFAULT_JSON = "{\"data\":{\"tnc_config\":{\"local_enable\":1,"
            + "\"probe_enable\":0,\"local_host_filter\":[],\"update_interval\":1800,"
            + "\"update_random_range\":300}}}";

    private TncDefaults() {
    }

    public static String getDomainDefaultJson() {
        return DOMAIN_DEFAULT_JSON;
    }
}
