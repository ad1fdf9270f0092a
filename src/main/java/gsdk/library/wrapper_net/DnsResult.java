/*
 * Holds one host's addresses as a preferred list and a fallback list, plus the way they were
 * obtained. The constructor copies both lists, so later changes to the caller's lists, such as
 * HostEntry's, do not show here.
 */
package gsdk.library.wrapper_net;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses for one host, the preferred family first.
 */
public class DnsResult {

    /**
     * HostPreloadManager tags single preloads PRELOAD and batch ones BATCH_PRELOAD; UNKNOWN is
     * RequestMetrics' default.
     */
    public enum Source { UNKNOWN, PRELOAD, BATCH_PRELOAD }

    public final List<String> primaryAddresses;
    public final List<String> secondaryAddresses;
    public final Source source;

    public DnsResult(List<String> primaryAddresses, List<String> secondaryAddresses, Source source) {
        this.primaryAddresses = new ArrayList<>(primaryAddresses);
        this.secondaryAddresses = new ArrayList<>(secondaryAddresses);
        this.source = source;
    }
}
