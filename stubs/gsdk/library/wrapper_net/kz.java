// Stand-in for OkHttp's Request (and its Builder, kz.a_2) under obfuscated names: wraps okhttp3.Request.
package gsdk.library.wrapper_net;

import okhttp3.Request;

public final class kz {

    public final Request request;

    public kz(Request request) {
        this.request = request;
    }

    public ks b() {
        return new ks(request.url());
    }

    public String c() {
        return request.method();
    }

    public kr d() {
        return new kr(request.headers());
    }

    public a_2 g() {
        return new a_2(request.newBuilder());
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public static final class a_2 {

        private final Request.Builder builder;

        public a_2(Request.Builder builder) {
            this.builder = builder;
        }

        public a_2 b(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public kz d() {
            return new kz(builder.build());
        }
    }
}
