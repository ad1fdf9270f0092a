// Stand-in for the passport account SDK's entry point: keeps the config it is started with; tests
// and the example read the mail the in-memory passport sends through lastCode.
package gsdk.library.wrapper_account;

public final class PassportSdk {
    private static INetworkConfig config;

    private PassportSdk() {
    }

    public static void init(INetworkConfig networkConfig) {
        config = networkConfig;
    }

    public static INetworkConfig getConfig() {
        return config;
    }

    /** The last verification code mailed to email, or null. */
    public static String lastCode(String email) {
        return ba.lastCode(email);
    }
}
