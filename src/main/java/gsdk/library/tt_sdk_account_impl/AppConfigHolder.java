package gsdk.library.tt_sdk_account_impl;

/** The account settings under the name the authorizer reads them by: AccountConstants.Settings. */
public final class AppConfigHolder {
    public static final AccountConstants.Settings config = new AccountConstants.Settings();

    private AppConfigHolder() {
    }
}
