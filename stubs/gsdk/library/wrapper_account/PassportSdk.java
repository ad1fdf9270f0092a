// Stand-in for the passport account SDK's entry point; tests and the example read the mail the
// in-memory passport sends through lastCode.
package gsdk.library.wrapper_account;

public final class PassportSdk {
    private PassportSdk() {
    }

    public static void init(INetworkConfig networkConfig) {
    }

    /** The last verification code mailed to email, or null. */
    public static String lastCode(String email) {
        return ba.lastCode(email);
    }
}
