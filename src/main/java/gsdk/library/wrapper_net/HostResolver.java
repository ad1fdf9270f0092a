/*
 * Supplies OkHttp with host addresses, taking them from DnsManager when it has any and otherwise
 * from the system resolver. Callers register RequestMetrics objects per host through addListener.
 * When lookup answers from DnsManager, it writes that answer's source and addresses into each
 * registered metrics object that has not yet recorded one. removeListener drops a host's entry
 * once its list is empty. One shared instance is created lazily by getInstance.
 */
package gsdk.library.wrapper_net;

import android.text.TextUtils;

import gsdk.library.wrapper_utility.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Dns;

public class HostResolver implements Dns {

    private final String tag = HostResolver.class.getSimpleName();

    private ConcurrentMap<String, CopyOnWriteArrayList<RequestMetrics>> listenersByHost;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object, so
     * concurrent first calls still create a single instance.
     */
    private static volatile HostResolver instance;

    public static HostResolver getInstance() {
        if (instance == null) {
            synchronized (HostResolver.class) {
                if (instance == null) {
                    instance = new HostResolver();
                }
            }
        }
        return instance;
    }

    {
        listenersByHost = new ConcurrentHashMap<>();
    }

    // Prefers the DNS manager's result and falls back to the system resolver
    @Override
    public List<InetAddress> lookup(final String host) throws UnknownHostException {
        Logger.log(tag, "lookup address list for " + host);
        DnsResult addressList = DnsManager.getInstance().lookup(host);
        // The DNS manager's answer is used when either of its lists is non-empty, with primary
        // addresses placed before secondary ones in the returned list. getByName throws
        // UnknownHostException for an entry it cannot resolve, and that exception ends the lookup
        // without reaching the system fallback.
        if (addressList != null && (!addressList.secondaryAddresses.isEmpty() || !addressList.primaryAddresses.isEmpty())) {
            List<InetAddress> addresses = new ArrayList<>();
            for (String address : addressList.primaryAddresses) {
                addresses.add(InetAddress.getByName(address));
            }
            for (String address : addressList.secondaryAddresses) {
                addresses.add(InetAddress.getByName(address));
            }
            // Read once: another thread may remove the host's last listener meanwhile.
            CopyOnWriteArrayList<RequestMetrics> listeners =
                    listenersByHost.get(host);
            if (listeners != null) {
                for (RequestMetrics metrics : listeners) {
                    // Only a metrics object with no addresses and an UNKNOWN source is filled, so
                    // a later lookup for the same host never overwrites the first answer that
                    // object recorded.
                    if (metrics.resolvedIps.isEmpty() &&
                            metrics.dnsSource == DnsResult.Source.UNKNOWN) {
                        metrics.dnsSource = addressList.source;
                        metrics.resolvedIps.addAll(addressList.primaryAddresses);
                        metrics.resolvedIps.addAll(addressList.secondaryAddresses);
                    }
                }
            }
            return addresses;
        }
        return Dns.SYSTEM.lookup(host);
    }

    /**
     * Host must not be null, since ConcurrentHashMap rejects null keys. Adding the same metrics
     * twice stores it twice. Synchronized with removeListener, so neither loses the other's list.
     */
    public synchronized void addListener(String host, RequestMetrics metrics) {
        if (metrics == null) {
            return;
        }
        if (listenersByHost.containsKey(host)) {
            listenersByHost.get(host).add(metrics);
        } else {
            CopyOnWriteArrayList<RequestMetrics> listeners = new CopyOnWriteArrayList<>();
            listeners.add(metrics);
            listenersByHost.put(host, listeners);
        }
    }

    public synchronized void removeListener(String host, RequestMetrics metrics) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        if (listenersByHost.containsKey(host)) {
            // CopyOnWriteArrayList.remove drops only the first equal element, so metrics added
            // twice stays registered once after one removal.
            listenersByHost.get(host).remove(metrics);
            if (listenersByHost.get(host).isEmpty()) {
                listenersByHost.remove(host);
            }
        }
    }
}
