// Stand-in for OkHttp's Headers under its obfuscated name: wraps okhttp3.Headers.
package gsdk.library.wrapper_net;

import java.util.List;
import java.util.Set;

import okhttp3.Headers;

public final class kr {

    public final Headers headers;

    public kr(Headers headers) {
        this.headers = headers;
    }

    public Set<String> b() {
        return headers.names();
    }

    public List<String> c(String name) {
        return headers.values(name);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
