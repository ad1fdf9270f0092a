/*
 * Records the timeline and outcome of one OkHttp call into a RequestMetrics object. Each callback
 * first runs the base EventListener, then forwards the same arguments to the optional delegate. It
 * then stamps a wall-clock time and usually moves loadState on to the next phase. Because every
 * value lands in one metrics object, each instance belongs to a single call. When response headers
 * arrive, it also captures status code, protocol, TLS details, redirects and content type, and
 * failures are turned into numeric codes by toErrorCode.
 */
package gsdk.library.wrapper_net;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class TimingEventListener extends EventListener {

    private final EventListener delegate;
    private final RequestMetrics metrics;

    /**
     * delegate may be null and is then skipped. metrics is written in most callbacks, so it must
     * not be null.
     */
    public TimingEventListener(final EventListener delegate, final RequestMetrics metrics) {
        this.delegate = delegate;
        this.metrics = metrics;
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        if (delegate != null) {
            delegate.callStart(call);
        }
        // Times come from System.currentTimeMillis, so each duration is a difference of wall-clock
        // readings and is affected if the device clock is changed mid-call.
        this.metrics.callStartTime = System.currentTimeMillis();
        this.metrics.status = RequestStatus.IO_PENDING;
    }

    @Override
    public void dnsStart(Call call,
                         String domainName) {
        super.dnsStart(call, domainName);
        if (delegate != null) {
            delegate.dnsStart(call, domainName);
        }
        this.metrics.dnsStartTime = System.currentTimeMillis();
        // loadState moves through RESOLVING_HOST, CONNECTING, SSL_HANDSHAKE, SENDING_REQUEST,
        // WAITING_FOR_RESPONSE and READING_RESPONSE as the matching callbacks arrive, and returns
        // to IDLE at callEnd or callFailed. A phase whose callback never fires, such as DNS on a
        // pooled connection, leaves its state and times untouched.
        this.metrics.loadState = LoadState.RESOLVING_HOST;
    }

    @Override
    public void dnsEnd(Call call,
                       String domainName,
                       List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        if (delegate != null) {
            delegate.dnsEnd(call, domainName, inetAddressList);
        }
        this.metrics.dnsEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectStart(Call call,
                             InetSocketAddress inetSocketAddress,
                             Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        if (delegate != null) {
            delegate.connectStart(call, inetSocketAddress, proxy);
        }
        this.metrics.connectStartTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.CONNECTING;
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        if (delegate != null) {
            delegate.secureConnectStart(call);
        }
        this.metrics.sslStartTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.SSL_HANDSHAKE;
    }

    @Override
    public void secureConnectEnd(Call call,
                                 Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        if (delegate != null) {
            delegate.secureConnectEnd(call, handshake);
        }
        this.metrics.sslEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectEnd(Call call,
                           InetSocketAddress inetSocketAddress,
                           Proxy proxy,
                           Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        if (delegate != null) {
            delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
        }
        this.metrics.connectEndTime = System.currentTimeMillis();
        // When proxy is null, proxyType keeps whatever value it held before.
        if (proxy != null) {
            this.metrics.proxyType = proxy.type();
        }
    }

    @Override
    public void connectFailed(Call call,
                              InetSocketAddress inetSocketAddress,
                              Proxy proxy,
                              Protocol protocol,
                              IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        if (delegate != null) {
            delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }

        // Each failed route is appended with its address and mapped error code, so a call that
        // fails on three addresses before connecting leaves three entries. A failure reported
        // without an address is not recorded.
        if (inetSocketAddress != null) {
            this.metrics.connectFailures.add(new Pair<>(inetSocketAddress, Integer.valueOf(toErrorCode(ioe))));
        }
    }

    @Override
    public void connectionAcquired(Call call,
                                   Connection connection) {
        super.connectionAcquired(call, connection);
        if (delegate != null) {
            delegate.connectionAcquired(call, connection);
        }

        // remoteIp is set only when the socket, its address and the host string are all non-null.
        // socket is stored whenever a connection is given, even if socket() returns null.
        if (connection != null) {
            if (connection.socket() != null
                    && connection.socket().getInetAddress() != null
                    && connection.socket().getInetAddress().getHostAddress() != null) {
                this.metrics.remoteIp = connection.socket().getInetAddress().getHostAddress();
            }
            this.metrics.socket = connection.socket();
        }
        this.metrics.connectionAcquiredTime = System.currentTimeMillis();
    }

    /**
     * Release is only forwarded; no metric records it.
     */
    @Override
    public void connectionReleased(Call call,
                                   Connection connection) {
        super.connectionReleased(call, connection);
        if (delegate != null) {
            delegate.connectionReleased(call, connection);
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        if (delegate != null) {
            delegate.requestHeadersStart(call);
        }
        this.metrics.loadState = LoadState.SENDING_REQUEST;
        this.metrics.requestHeadersStartTime = System.currentTimeMillis();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        if (delegate != null) {
            delegate.requestHeadersEnd(call, request);
        }
        // loadState becomes WAITING_FOR_RESPONSE as soon as headers are written. requestBodyStart
        // does not change it, so a body upload is reported under that state.
        this.metrics.requestHeadersEndTime = System.currentTimeMillis();
        if (request != null) {
            this.metrics.requestHeaders = request.headers();
        }
        this.metrics.loadState = LoadState.WAITING_FOR_RESPONSE;
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        if (delegate != null) {
            delegate.requestBodyStart(call);
        }
        this.metrics.requestBodyStartTime = System.currentTimeMillis();
    }

    @Override
    public void requestBodyEnd(Call call,
                               long byteCount) {
        super.requestBodyEnd(call, byteCount);
        if (delegate != null) {
            delegate.requestBodyEnd(call, byteCount);
        }
        this.metrics.requestBodyEndTime = System.currentTimeMillis();
        this.metrics.requestBodyBytes = byteCount;
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        if (delegate != null) {
            delegate.responseHeadersStart(call);
        }
        this.metrics.responseHeadersStartTime = System.currentTimeMillis();
    }

    private void parseRedirect(Response response) {
        // One RedirectInfo is appended per redirect response. location stays unset when the header
        // is absent or empty, and method comes from the request that produced this response.
        RedirectInfo redirect = new RedirectInfo();
        redirect.statusCode = response.code();
        redirect.method = response.request().method();
        String location = response.header("location");
        if (!TextUtils.isEmpty(location)) {
            redirect.location = location;
        }
        this.metrics.redirects.add(redirect);
    }

    private void parseMetaInfo(Response response) {
        if (response == null) {
            return;
        }
        // OkHttp follows redirects inside the same call and reports each hop's headers here.
        // Single-valued fields such as responseCode and protocol therefore describe the last hop,
        // while redirectCount and redirects accumulate across hops.
        this.metrics.responseCode = response.code();
        this.metrics.protocol = response.protocol();
        // handshake() is null for plain HTTP, which leaves tlsVersion and cipherSuite as they
        // were.
        if (response.handshake() != null) {
            this.metrics.tlsVersion = response.handshake().tlsVersion().javaName();
            this.metrics.cipherSuite = response.handshake().cipherSuite().javaName();
        }
        if (response.isRedirect()) {
            this.metrics.redirectCount++;
            parseRedirect(response);
        }
        // contentType is taken only from 2xx responses, and only when the header is non-empty.
        if (response.isSuccessful()) {
            String contentType = response.header("content-type");
            if (!TextUtils.isEmpty(contentType)) {
                this.metrics.contentType = contentType;
            }
        }
        this.metrics.responseHeaders = response.headers();
    }

    @Override
    public void responseHeadersEnd(Call call,
                                   Response response) {
        super.responseHeadersEnd(call, response);
        if (delegate != null) {
            delegate.responseHeadersEnd(call, response);
        }
        this.metrics.responseHeadersEndTime = System.currentTimeMillis();
        // HANDSHAKE_FULL is chosen whenever sslEndTime differs from -1, which holds once
        // secureConnectEnd has stamped it on this metrics object. Otherwise HANDSHAKE_RESUME is
        // recorded, including for calls that made no TLS connection at all.
        if (this.metrics.sslEndTime != -1) {
            this.metrics.handshakeType = HandshakeType.HANDSHAKE_FULL;
        } else {
            this.metrics.handshakeType = HandshakeType.HANDSHAKE_RESUME;
        }
        parseMetaInfo(response);
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        if (delegate != null) {
            delegate.responseBodyStart(call);
        }
        this.metrics.loadState = LoadState.READING_RESPONSE;
        this.metrics.responseBodyStartTime = System.currentTimeMillis();
    }

    @Override
    public void responseBodyEnd(Call call,
                                long byteCount) {
        super.responseBodyEnd(call, byteCount);
        if (delegate != null) {
            delegate.responseBodyEnd(call, byteCount);
        }
        this.metrics.responseBodyEndTime = System.currentTimeMillis();
        this.metrics.responseBodyBytes = byteCount;
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        if (delegate != null) {
            delegate.callEnd(call);
        }
        this.metrics.callEndTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.IDLE;
        // callEnd fires when OkHttp finishes without an I/O failure, so status becomes SUCCESS
        // even for an HTTP error such as 404; responseCode still holds the actual code.
        this.metrics.status = RequestStatus.SUCCESS;
    }

    @Override
    public void callFailed(Call call,
                           IOException ioe) {
        super.callFailed(call, ioe);
        if (delegate != null) {
            delegate.callFailed(call, ioe);
        }
        this.metrics.callEndTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.IDLE;
        // Cancellation is detected only by the exception message being exactly "Canceled". Any
        // other message gives FAILED, and errorCode is set from the exception type in both cases.
        if ("Canceled".equals(ioe.getMessage())) {
            this.metrics.status = RequestStatus.CANCELED;
        } else {
            this.metrics.status = RequestStatus.FAILED;
        }
        this.metrics.errorCode = toErrorCode(ioe);
    }

    // Maps an I/O exception to a numeric network error code, -1 if unknown
    private int toErrorCode(IOException ioe) {
        // Checks run in order and the first matching type wins; -1 is returned when none match.
        // For example, a SocketTimeoutException returns -118. A plain IOException whose message is
        // exactly "java.io.IOException: Exception in connect" returns -15, but a ProtocolException
        // with that same message returns -1.
        int errorCode = -1;
        if (ioe instanceof SSLHandshakeException) {
            errorCode = -148;
        } else if (ioe instanceof SSLKeyException) {
            errorCode = -149;
        } else if (ioe instanceof SSLProtocolException) {
            errorCode = -107;
        } else if (ioe instanceof SSLPeerUnverifiedException) {
            errorCode = -153;
        } else if (ioe instanceof UnknownHostException) {
            errorCode = -105;
        } else if (ioe instanceof ConnectException) {
            errorCode = -104;
        } else if (ioe instanceof PortUnreachableException) {
            errorCode = -108;
        } else if (ioe instanceof NoRouteToHostException) {
            errorCode = -109;
        } else if (ioe instanceof BindException) {
            errorCode = -147;
        } else if (ioe instanceof MalformedURLException) {
            errorCode = -300;
        } else if (ioe instanceof SocketTimeoutException) {
            errorCode = -118;
        } else if (!(ioe instanceof ProtocolException)
                && !(ioe instanceof HttpRetryException)
                && !(ioe instanceof UnknownServiceException)
                && "java.io.IOException: Exception in connect".equals(ioe.getMessage())) {
            errorCode = -15;
        }
        return errorCode;
    }
}
