// Stand-in for the account SDK's start call, the same start as PassportSdk.init.
package gsdk.library.wrapper_account;

public final class AccountSdk {
    private AccountSdk() {
    }

    public static void init(INetworkConfig config) {
        PassportSdk.init(config);
    }
}
