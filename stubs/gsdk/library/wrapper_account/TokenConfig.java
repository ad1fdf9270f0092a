// Stand-in for the token SDK's settings: refresh interval, signing and the hosts that get the token.
package gsdk.library.wrapper_account;

import java.util.ArrayList;
import java.util.List;

public class TokenConfig {
    private long updateInterval;
    private boolean tokenSign;
    private final List<String> hosts = new ArrayList<>();

    public TokenConfig setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        return this;
    }

    public TokenConfig setTokenSign(boolean tokenSign) {
        this.tokenSign = tokenSign;
        return this;
    }

    public TokenConfig addHostList(List<String> hostList) {
        hosts.addAll(hostList);
        return this;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public boolean isTokenSign() {
        return tokenSign;
    }

    public List<String> getHosts() {
        return hosts;
    }
}
