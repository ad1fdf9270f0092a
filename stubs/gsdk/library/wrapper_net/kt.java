// Stand-in for OkHttp's Interceptor under its obfuscated name: a thin adapter over okhttp3.Interceptor.
package gsdk.library.wrapper_net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public interface kt extends Interceptor {

    lb a(a_2 chain) throws IOException;

    @Override
    default Response intercept(Interceptor.Chain chain) throws IOException {
        return a(new a_2(chain)).response;
    }
}
