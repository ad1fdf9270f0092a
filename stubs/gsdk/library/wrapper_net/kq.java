// Stand-in for OkHttp's Handshake under its obfuscated name: wraps okhttp3.Handshake.
package gsdk.library.wrapper_net;

import okhttp3.Handshake;

public final class kq {

    private final Handshake handshake;

    public kq(Handshake handshake) {
        this.handshake = handshake;
    }

    public String a() {
        return handshake.tlsVersion().javaName();
    }

    public String b() {
        return handshake.cipherSuite().javaName();
    }
}
