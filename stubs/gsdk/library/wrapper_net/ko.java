// Stand-in for OkHttp's EventListener under its obfuscated name: an okhttp3.EventListener whose
// callbacks are handed on, with wrapped arguments, to the obfuscated no-op methods subclasses override.
package gsdk.library.wrapper_net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ko extends EventListener {

    public void a(kb call) {}

    public void a(kb call, String domainName) {}

    public void a(kb call, String domainName, List<InetAddress> inetAddressList) {}

    public void a(kb call, InetSocketAddress inetSocketAddress, Proxy proxy) {}

    public void b(kb call) {}

    public void a(kb call, kq handshake) {}

    public void a(kb call, InetSocketAddress inetSocketAddress, Proxy proxy, kx protocol) {}

    public void a(kb call, InetSocketAddress inetSocketAddress, Proxy proxy, kx protocol, IOException ioe) {}

    public void a(kb call, kg connection) {}

    public void b(kb call, kg connection) {}

    public void c(kb call) {}

    public void a(kb call, kz request) {}

    public void d(kb call) {}

    public void a(kb call, long byteCount) {}

    public void e(kb call) {}

    public void a(kb call, lb response) {}

    public void f(kb call) {}

    public void b(kb call, long byteCount) {}

    public void g(kb call) {}

    public void a(kb call, IOException ioe) {}

    private static kx protocol(Protocol protocol) {
        return protocol == null ? null : new kx(protocol);
    }

    @Override
    public void callStart(Call call) {
        a(new kb(call));
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        a(new kb(call), domainName);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        a(new kb(call), domainName, inetAddressList);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        a(new kb(call), inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(Call call) {
        b(new kb(call));
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        a(new kb(call), handshake == null ? null : new kq(handshake));
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        a(new kb(call), inetSocketAddress, proxy, protocol(protocol));
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol,
                              IOException ioe) {
        a(new kb(call), inetSocketAddress, proxy, protocol(protocol), ioe);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        a(new kb(call), new kg(connection));
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        b(new kb(call), new kg(connection));
    }

    @Override
    public void requestHeadersStart(Call call) {
        c(new kb(call));
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        a(new kb(call), new kz(request));
    }

    @Override
    public void requestBodyStart(Call call) {
        d(new kb(call));
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        a(new kb(call), byteCount);
    }

    @Override
    public void responseHeadersStart(Call call) {
        e(new kb(call));
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        a(new kb(call), new lb(response));
    }

    @Override
    public void responseBodyStart(Call call) {
        f(new kb(call));
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        b(new kb(call), byteCount);
    }

    @Override
    public void callEnd(Call call) {
        g(new kb(call));
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        a(new kb(call), ioe);
    }
}
