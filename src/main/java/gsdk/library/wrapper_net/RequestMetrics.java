/*
 * Plain mutable record filled in while a request runs. A duration is meaningful only when both of
 * its times are set: dnsStartTime 1500 and dnsEndTime 1520 give 20 ms of DNS. The lists are
 * CopyOnWriteArrayList, so one thread can add while another iterates.
 */
package gsdk.library.wrapper_net;

import android.util.Pair;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Headers;
import okhttp3.Protocol;

/**
 * What one request went through: wall-clock times (-1 until reached), state, DNS answer,
 * connection, redirects and response meta.
 */
public class RequestMetrics {
    public long callStartTime = -1;
    public long callEndTime = -1;
    public long dnsStartTime = -1;
    public long dnsEndTime = -1;
    public long connectStartTime = -1;
    public long connectEndTime = -1;
    public long sslStartTime = -1;
    public long sslEndTime = -1;
    public long connectionAcquiredTime = -1;
    public long requestHeadersStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersStartTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long responseBodyEndTime = -1;
    /**
     * Byte counts start at 0, not -1.
     */
    public long requestBodyBytes;
    public long responseBodyBytes;

    public RequestStatus status = RequestStatus.IO_PENDING;
    public LoadState loadState = LoadState.IDLE;
    public HandshakeType handshakeType = HandshakeType.UNKNOWN;
    /**
     * 0 until an error code is set.
     */
    public int errorCode;

    public DnsResult.Source dnsSource = DnsResult.Source.UNKNOWN;
    public final List<String> resolvedIps = new CopyOnWriteArrayList<>();

    public Proxy.Type proxyType;
    public String remoteIp;
    public Socket socket;
    public final List<Pair<InetSocketAddress, Integer>> connectFailures = new CopyOnWriteArrayList<>();

    public Headers requestHeaders;
    public Headers responseHeaders;
    /**
     * -1 until a response code is recorded.
     */
    public int responseCode = -1;
    public Protocol protocol;
    public String tlsVersion;
    public String cipherSuite;
    public String contentType;
    /**
     * Kept apart from redirects.size(); nothing here keeps the two equal.
     */
    public int redirectCount;
    public final List<RedirectInfo> redirects = new CopyOnWriteArrayList<>();
}
