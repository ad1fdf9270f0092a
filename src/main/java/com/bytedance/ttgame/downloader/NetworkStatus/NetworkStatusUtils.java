/*
 * Reduces the device's active network to one of three char codes: none, Wi-Fi or mobile.
 */
package com.bytedance.ttgame.downloader.NetworkStatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusUtils {
    public static final char NETWORK_NONE = 0;
    public static final char NETWORK_WIFI = 1;
    public static final char NETWORK_MOBILE = 2;

    @SuppressWarnings("deprecation")
    public static char getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // With no connectivity service, no active network, or a network that is not connected,
            // the answer is NETWORK_NONE.
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            int type = info.getType();
            // Wi-Fi and Ethernet both count as NETWORK_WIFI; any other connected type counts as
            // NETWORK_MOBILE.
            return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
                    ? NETWORK_WIFI : NETWORK_MOBILE;
        } catch (Throwable t) {
            return NETWORK_NONE;
        }
    }
}
