// Stand-in for the token SDK's settings: refresh interval, signing and the hosts that get the token.
package gsdk.library.wrapper_account;

import java.util.List;

public class TokenConfig {
    public TokenConfig setUpdateInterval(long updateInterval) {
        return this;
    }

    public TokenConfig setTokenSign(boolean tokenSign) {
        return this;
    }

    public TokenConfig addHostList(List<String> hostList) {
        return this;
    }
}
