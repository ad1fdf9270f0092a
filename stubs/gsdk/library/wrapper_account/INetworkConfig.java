// Stand-in for the passport SDK's configuration interface: what the app hands the SDK at start.
package gsdk.library.wrapper_account;

import android.content.Context;

public interface INetworkConfig {
    String host();

    Context getApplicationContext();

    NetworkExecutor getNetwork();

    MonitorReporter getMonitor();

    IBdTuringProvider getIBdTruing();

    ISecurityProvider getISec();

    boolean isSaveLoginInfo();

    boolean isLocalTest();

    boolean isSecureCaptchaEnabled();

    boolean isSupportMultiLogin();
}
