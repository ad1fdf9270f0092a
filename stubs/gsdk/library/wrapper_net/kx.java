// Stand-in for OkHttp's Protocol under its obfuscated name: wraps okhttp3.Protocol.
package gsdk.library.wrapper_net;

import okhttp3.Protocol;

public final class kx {

    public final Protocol protocol;

    public kx(Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return protocol.toString();
    }
}
