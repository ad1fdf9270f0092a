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

/**
 * Each callback first runs super, then the optional delegate, then records a wall-clock time or
 * state into a single RequestMetrics. Times come from System.currentTimeMillis, so a phase length
 * is a difference such as dnsEndTime - dnsStartTime in milliseconds.
 */
public class TimingEventListener extends ko {

    private final String tag = TimingEventListener.class.getSimpleName();

    private final ko delegate;
    private final RequestMetrics metrics;

    /**
     * The delegate may be null. The metrics object must not be null, because every callback writes
     * to it.
     */
    public TimingEventListener(final ko delegate, final RequestMetrics service) {
        this.delegate = delegate;
        this.metrics = service;
    }

    @Override
    public void a(kb call) {
        super.a(call);
        if (delegate != null) {
            delegate.a(call);
        }
        this.metrics.callStartTime = System.currentTimeMillis();
        this.metrics.status = RequestStatus.IO_PENDING;
    }

    @Override
    public void a(kb call,
                     String domainName) {
        super.a(call, domainName);
        if (delegate != null) {
            delegate.a(call, domainName);
        }
        this.metrics.dnsStartTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.RESOLVING_HOST;
    }

    @Override
    public void a(kb call,
                                String domainName,
                                List<InetAddress> inetAddressList) {
        super.a(call, domainName, inetAddressList);
        if (delegate != null) {
            delegate.a(call, domainName, inetAddressList);
        }
        this.metrics.dnsEndTime = System.currentTimeMillis();
    }

    @Override
    public void a(kb call,
                              InetSocketAddress inetSocketAddress,
                              Proxy proxy) {
        super.a(call, inetSocketAddress, proxy);
        if (delegate != null) {
            delegate.a(call, inetSocketAddress, proxy);
        }
        this.metrics.connectStartTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.CONNECTING;
    }

    @Override
    public void b(kb call) {
        super.b(call);
        if (delegate != null) {
            delegate.b(call);
        }
        this.metrics.sslStartTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.SSL_HANDSHAKE;
    }

    @Override
    public void a(kb call,
                           kq handshake) {
        super.a(call, handshake);
        if (delegate != null) {
            delegate.a(call, handshake);
        }
        this.metrics.sslEndTime = System.currentTimeMillis();
    }


    @Override
    public void a(kb call,
                              InetSocketAddress inetSocketAddress,
                              Proxy proxy,
                              kx protocol) {
        super.a(call, inetSocketAddress, proxy, protocol);
        if (delegate != null) {
            delegate.a(call, inetSocketAddress, proxy, protocol);
        }
        this.metrics.connectEndTime = System.currentTimeMillis();
        // proxyType keeps its earlier value when no proxy is passed.
        if (proxy != null) {
            this.metrics.proxyType = proxy.type();
        }
    }

    @Override
    public void a(kb call,
                                 InetSocketAddress inetSocketAddress,
                                 Proxy proxy,
                                 kx protocol,
                                 IOException ioe) {
        super.a(call, inetSocketAddress, proxy, protocol, ioe);
        if (delegate != null) {
            delegate.a(call, inetSocketAddress, proxy, protocol, ioe);
        }

        // A failed attempt with no address is not recorded. Every other attempt appends one pair,
        // so the list grows across retries.
        if (inetSocketAddress != null) {
            this.metrics.connectFailures.add(new Pair<>(inetSocketAddress, Integer.valueOf(toErrorCode(ioe))));
        }
    }

    @Override
    public void a(kb call,
                                 kg connection) {
        super.a(call, connection);
        if (delegate != null) {
            delegate.a(call, connection);
        }

        // remoteIp is set only when the whole socket-to-address chain is non-null. socket is
        // stored even if its address is missing.
        if (connection != null) {
            if (connection.b() != null
                    && connection.b().getInetAddress() != null
                    && connection.b().getInetAddress().getHostAddress() != null) {
                this.metrics.remoteIp = connection.b().getInetAddress().getHostAddress();
            }
            this.metrics.socket = connection.b();
        }
        this.metrics.connectionAcquiredTime = System.currentTimeMillis();
    }

    @Override
    public void b(kb call,
                                   kg connection) {
        super.b(call, connection);
        if (delegate != null) {
            delegate.b(call, connection);
        }
    }

    @Override
    public void c(kb call) {
        super.c(call);
        if (delegate != null) {
            delegate.c(call);
        }
        this.metrics.loadState = LoadState.SENDING_REQUEST;
        this.metrics.requestHeadersStartTime = System.currentTimeMillis();
    }

    @Override
    public void a(kb call, kz request) {
        super.a(call, request);
        if (delegate != null) {
            delegate.a(call, request);
        }
        this.metrics.requestHeadersEndTime = System.currentTimeMillis();
        if (request != null) {
            this.metrics.requestHeaders = request.d();
        }
        this.metrics.loadState = LoadState.WAITING_FOR_RESPONSE;
    }

    @Override
    public void d(kb call) {
        super.d(call);
        if (delegate != null) {
            delegate.d(call);
        }
        this.metrics.requestBodyStartTime = System.currentTimeMillis();
    }

    @Override
    public void a(kb call,
                                 long byteCount) {
        super.a(call, byteCount);
        if (delegate != null) {
            delegate.a(call, byteCount);
        }
        this.metrics.requestBodyEndTime = System.currentTimeMillis();
        // The byte count replaces any earlier value rather than adding to it.
        this.metrics.requestBodyBytes = byteCount;
    }

    @Override
    public void e(kb call) {
        super.e(call);
        if (delegate != null) {
            delegate.e(call);
        }
        this.metrics.responseHeadersStartTime = System.currentTimeMillis();
    }

    /**
     * One entry is appended per redirect hop. location keeps its default when the header is absent
     * or empty.
     */
    private void parseRedirect(lb response) {
        RedirectInfo redirect = new RedirectInfo();
        redirect.statusCode = response.c();
        redirect.method = response.a().c();
        String location = response.b("location");
        if (!TextUtils.isEmpty(location)) {
            redirect.location = location;
        }
        this.metrics.redirects.add(redirect);
    }

    private void parseMetaInfo(lb response) {
        if (response == null) {
            return;
        }
        this.metrics.responseCode = response.c();
        this.metrics.protocol = response.b();
        if (response.f() != null) {
            this.metrics.tlsVersion = response.f().a();
            this.metrics.cipherSuite = response.f().b();
        }
        // In this class, redirectCount and the redirects list are updated only together, so their
        // sizes stay equal.
        if (response.j()) {
            this.metrics.redirectCount++;
            parseRedirect(response);
        }
        if (response.d()) {
            String contentType = response.b("content-type");
            if (!TextUtils.isEmpty(contentType)) {
                this.metrics.contentType = contentType;
            }
        }
        this.metrics.responseHeaders = response.g();
    }
    @Override
    public void a(kb call,
                                 lb response) {
        super.a(call, response);
        if (delegate != null) {
            delegate.a(call, response);
        }
        this.metrics.responseHeadersEndTime = System.currentTimeMillis();
        // This relies on sslEndTime starting at -1. A call that never recorded a handshake end,
        // including plain HTTP, is reported as HANDSHAKE_RESUME.
        if (this.metrics.sslEndTime != -1) {
            this.metrics.handshakeType = HandshakeType.HANDSHAKE_FULL;
        } else {
            this.metrics.handshakeType = HandshakeType.HANDSHAKE_RESUME;
        }
        parseMetaInfo(response);
    }

    @Override
    public void f(kb call) {
        super.f(call);
        if (delegate != null) {
            delegate.f(call);
        }
        this.metrics.loadState = LoadState.READING_RESPONSE;
        this.metrics.responseBodyStartTime = System.currentTimeMillis();
    }

    @Override
    public void b(kb call,
                                   long byteCount) {
        super.b(call, byteCount);
        if (delegate != null) {
            delegate.b(call, byteCount);
        }
        this.metrics.responseBodyEndTime = System.currentTimeMillis();
        this.metrics.responseBodyBytes = byteCount;
    }

    @Override
    public void g(kb call) {
        super.g(call);
        if (delegate != null) {
            delegate.g(call);
        }
        // Both the success path and the failure path reset loadState to IDLE and set callEndTime.
        this.metrics.callEndTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.IDLE;
        this.metrics.status = RequestStatus.SUCCESS;
    }

    @Override
    public void a(kb call,
                             IOException ioe) {
        super.a(call, ioe);
        if (delegate != null) {
            delegate.a(call, ioe);
        }
        this.metrics.callEndTime = System.currentTimeMillis();
        this.metrics.loadState = LoadState.IDLE;
        // Cancellation is recognised only by the exact message "Canceled". Any other message,
        // including null, counts as FAILED.
        if ("Canceled".equals(ioe.getMessage())) {
            this.metrics.status = RequestStatus.CANCELED;
        } else {
            this.metrics.status = RequestStatus.FAILED;
        }
        // An error code is recorded for canceled calls as well.
        this.metrics.errorCode = toErrorCode(ioe);
    }

    // Maps an I/O exception to a numeric network error code, -1 if unknown
    private int toErrorCode(IOException ioe) {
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
