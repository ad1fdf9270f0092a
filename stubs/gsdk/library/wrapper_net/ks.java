// Stand-in for OkHttp's HttpUrl under an obfuscated name: wraps okhttp3.HttpUrl.
package gsdk.library.wrapper_net;

import java.net.URI;

import okhttp3.HttpUrl;

public final class ks {

    private final HttpUrl url;

    public ks(HttpUrl url) {
        this.url = url;
    }

    public URI b() {
        return url.uri();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
