// Stand-in for the passport SDK's event hook: the app forwards the SDK's events to its own log.
package gsdk.library.wrapper_account;

import org.json.JSONObject;

public interface MonitorReporter {
    void onEvent(String tag, JSONObject params);

    void setAppLogInfo(long userId, String deviceId);
}
