/*
 * Supplies the net layer with the app context, app id and version, and the domains to preload or
 * to skip.
 */
package gsdk.library.wrapper_net;

import android.content.Context;

public interface NetConfigProvider {

    Context getContext();

    String getAppId();

    String getAppVersion();

    /**
     * 获取需要预请求和缓存的domain
     */
    String[] getPreloadHosts();

    /**
     * 不预请求的domain
     */
    String[] getExcludedHosts();

}
