// Stand-in for OkHttp's Response under its obfuscated name: wraps okhttp3.Response.
package gsdk.library.wrapper_net;

import okhttp3.Handshake;
import okhttp3.Response;

public final class lb {

    public final Response response;

    public lb(Response response) {
        this.response = response;
    }

    public kz a() {
        return new kz(response.request());
    }

    public kx b() {
        return new kx(response.protocol());
    }

    public String b(String name) {
        return response.header(name);
    }

    public int c() {
        return response.code();
    }

    public boolean d() {
        return response.isSuccessful();
    }

    public kq f() {
        Handshake handshake = response.handshake();
        return handshake == null ? null : new kq(handshake);
    }

    public kr g() {
        return new kr(response.headers());
    }

    public boolean j() {
        return response.isRedirect();
    }
}
