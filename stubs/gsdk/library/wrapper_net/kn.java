// Stand-in for OkHttp's Dns under its obfuscated name: a thin adapter over okhttp3.Dns.
package gsdk.library.wrapper_net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public interface kn extends Dns {

    kn a = Dns.SYSTEM::lookup;

    List<InetAddress> a(String host) throws UnknownHostException;

    @Override
    default List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return a(hostname);
    }
}
