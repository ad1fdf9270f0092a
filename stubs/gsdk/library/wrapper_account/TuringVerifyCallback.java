// Stand-in for the Turing verify SDK's dialog result callback.
package gsdk.library.wrapper_account;

import org.json.JSONObject;

public interface TuringVerifyCallback {
    void onSuccess(int code, JSONObject json);

    void onFail(int code, JSONObject json);
}
