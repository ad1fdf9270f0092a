// Stand-in for the passport SDK's captcha hook: the app's Turing verify dialog (VerifyService is the
// same type under the Turing SDK's name).
package gsdk.library.wrapper_account;

import android.content.Context;

public interface IBdTuringProvider {
    boolean init(Context context);

    boolean forceDisable();

    void showVerifyDialog(int challengeCode, VerifyService.VerifyResultCallback callback);
}
