// Stand-in for OkHttp's Call under its obfuscated name: wraps okhttp3.Call.
package gsdk.library.wrapper_net;

import okhttp3.Call;

public final class kb {

    public final Call call;

    public kb(Call call) {
        this.call = call;
    }
}
