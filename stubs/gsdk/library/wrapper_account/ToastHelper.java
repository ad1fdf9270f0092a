// Stand-in for the account SDK's toast helper: shows a short Android Toast.
package gsdk.library.wrapper_account;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    private ToastHelper() {
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
