// Stand-in for the Turing verify SDK: its dialog reports on the main thread the result a test set
// in resultCode (0 passes, any other code fails with that code). Without an activity nothing shows.
package gsdk.library.wrapper_account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class TuringSdk {
    public static volatile int resultCode = 0;

    private static final TuringSdk INSTANCE = new TuringSdk();
    private TuringConfig config;

    public static TuringSdk getInstance() {
        return INSTANCE;
    }

    public TuringSdk init(TuringConfig turingConfig) {
        config = turingConfig;
        return this;
    }

    public TuringConfig getConfig() {
        return config;
    }

    public void showVerifyDialog(Activity activity, int type, TuringVerifyCallback callback) {
        if (activity == null) {
            return;
        }
        int code = resultCode;
        int challengeCode = config.getChallengeCode();
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("challenge_code", challengeCode);
            } catch (JSONException ignored) {
            }
            if (code == 0) {
                callback.onSuccess(0, json);
            } else {
                callback.onFail(code, json);
            }
        });
    }
}
