/*
 * HostPreloadManager builds one from InetAddress.getAllByName and sorts the addresses by family
 * once, in the constructor. Cache callbacks then build or drop the DnsResult that
 * DnsManager.lookup reads, and toggle a separate active flag. Before any cache callback getResult
 * is null, so lookup treats the host as a miss.
 */
package gsdk.library.wrapper_net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The preloaded addresses of one host. Cached in IPv6 mode its IPv6 addresses come first,
 * otherwise its IPv4 ones; once evicted it answers nothing.
 */
public class HostEntry {

    public enum CacheStaleReason { CACHE_STALE_NETCHANGED }

    public final String host;
    public final DnsResult.Source source;
    private final List<String> ipv4 = new ArrayList<>();
    private final List<String> ipv6 = new ArrayList<>();
    /**
     * Volatile, so a result set on a preload thread is seen by lookup callers on other threads
     * without locking.
     */
    private volatile DnsResult result;
    private volatile boolean active;

    public HostEntry(String host, DnsResult.Source source, InetAddress[] addresses) {
        this.host = host;
        this.source = source;
        // Inet6Address instances go to ipv6 and every other address goes to ipv4, each in text
        // form such as 10.0.0.1.
        for (InetAddress address : addresses) {
            (address instanceof Inet6Address ? ipv6 : ipv4).add(address.getHostAddress());
        }
    }

    public void onCached() {
        // Each call builds a fresh DnsResult from copies of the lists, so switching mode only
        // takes a call to the other method.
        result = new DnsResult(ipv4, ipv6, source);
    }

    public void onCachedInMode() {
        result = new DnsResult(ipv6, ipv4, source);
    }

    public void onEvicted() {
        result = null;
    }

    public void onEvictedInMode() {
        onEvicted();
    }

    public void onActivated() {
        active = true;
    }

    public void onDeactivated() {
        active = false;
    }

    public DnsResult getResult() {
        return result;
    }

    public boolean isActive() {
        return active;
    }
}
