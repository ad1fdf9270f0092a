// Stand-in for OkHttp's Interceptor.Chain under its obfuscated name: wraps okhttp3.Interceptor.Chain.
package gsdk.library.wrapper_net;

import java.io.IOException;

import okhttp3.Interceptor;

public final class a_2 {

    private final Interceptor.Chain chain;

    public a_2(Interceptor.Chain chain) {
        this.chain = chain;
    }

    public kz a() {
        return new kz(chain.request());
    }

    public lb a(kz request) throws IOException {
        return new lb(chain.proceed(request.request));
    }
}
