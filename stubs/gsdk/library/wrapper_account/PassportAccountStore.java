// Stand-in for the passport SDK's login store: each call reads the saved passport login afresh.
package gsdk.library.wrapper_account;

import android.content.Context;

public final class PassportAccountStore {
    private PassportAccountStore() {
    }

    public static PassportAccount instance(Context context) {
        return new PassportAccount(context.getApplicationContext());
    }
}
