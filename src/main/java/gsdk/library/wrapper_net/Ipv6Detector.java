/*
 * Tests whether the device has a usable global IPv6 route and keeps the answer in a shared flag.
 * detectIpv6Reachable runs the probe and stores its result; getIpv6Reachable exposes the flag,
 * which stays false until a probe succeeds.
 */
package gsdk.library.wrapper_net;

import gsdk.library.wrapper_utility.Logger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ipv6Detector {

    private static final String TAG = "fu";

    private static String probeAddress = "2001:4860:4860::8888"; // ipv6地址,google的公开 dns
    private static AtomicBoolean ipv6Reachable = new AtomicBoolean(false);

    /**
     * Points the probe at another address, such as one on this machine.
     */
    public static void setProbeAddress(String address) {
        probeAddress = address;
    }

    public static void detectIpv6Reachable() {
        Logger.d(TAG, "detectIpv6Reachable");
        ipv6Reachable.set(checkIpv6Reachable());
    }

    /**
     * Returns true only when the local address chosen for the route is IPv6, not link-local and
     * not Teredo; any IOException yields false.
     */
    private static boolean checkIpv6Reachable() {
        boolean ret = false;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // connect to udp, doesn't send packets
            socket.connect(new InetSocketAddress(probeAddress, 53));

            // The system fills in the local address from the route chosen during connect. With an
            // IPv4-only route it is not an Inet6Address and the result stays false.
            InetAddress localAddress = socket.getLocalAddress();
            if ((localAddress instanceof Inet6Address)) {
                ret = !localAddress.isLinkLocalAddress();
                // Teredo (2001:0::/32); the host-address text has no leading zeros.
                String hostAddress = localAddress.getHostAddress();
                if (hostAddress.startsWith("2001:0:") || hostAddress.startsWith("2001::")) {
                    ret = false;
                }
            }
        } catch (IOException ignored) {

        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return ret;
    }

    public static AtomicBoolean getIpv6Reachable() {
        return ipv6Reachable;
    }
}
