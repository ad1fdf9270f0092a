/*
 * Wraps the IPv6 reachability probe as a Callable for an executor; it always returns null.
 */
package gsdk.library.wrapper_net;

import java.util.concurrent.Callable;

public class Ipv6DetectTask implements Callable {

    @Override
    public Object call() throws Exception {
        return runDetection();
    }

    public Void runDetection() {
        Ipv6Detector.detectIpv6Reachable();
        return null;
    }
}
