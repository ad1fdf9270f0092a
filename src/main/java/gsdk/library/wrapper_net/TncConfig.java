package gsdk.library.wrapper_net;

import java.util.Map;

/**
 * Parsed "tnc_config": local and probe switches, the local host filter, the timeout and error
 * thresholds, the update interval and the blacklisted HTTP codes.
 */
public class TncConfig {
    public boolean localEnable = true;
    public boolean probeEnable = false;
    public Map<String, Integer> localHostFilter;
    public int reqToCnt = 10;
    public int reqToApiCnt = 10;
    public int reqToIpCnt = 3;
    public int reqErrCnt = 10;
    public int reqErrApiCnt = 10;
    public int reqErrIpCnt = 3;
    public int updateInterval = 900;
    public int updateRandomRange = 120;
    public String httpCodeBlack = "";

    @Override
    public String toString() {
        return "TncConfig{localEnable=" + localEnable + ", probeEnable=" + probeEnable
                + ", localHostFilter=" + localHostFilter + ", reqToCnt=" + reqToCnt
                + ", reqToApiCnt=" + reqToApiCnt + ", reqToIpCnt=" + reqToIpCnt
                + ", reqErrCnt=" + reqErrCnt + ", reqErrApiCnt=" + reqErrApiCnt
                + ", reqErrIpCnt=" + reqErrIpCnt + ", updateInterval=" + updateInterval
                + ", updateRandomRange=" + updateRandomRange + ", httpCodeBlack='" + httpCodeBlack + "'}";
    }
}
