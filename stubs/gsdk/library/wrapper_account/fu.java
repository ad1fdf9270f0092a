// Stand-in for the passport SDK's API factory (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

import android.content.Context;

public final class fu {
    private fu() {
    }

    public static ba createBDAccountApi(Context context) {
        return new ba(context);
    }
}
