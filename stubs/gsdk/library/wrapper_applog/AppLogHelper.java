// Stand-in for the AppLog analytics SDK: events are kept in memory in the order they were sent,
// where lastEvent() reads them back, instead of being uploaded to the log hosts.
package gsdk.library.wrapper_applog;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AppLogHelper {
    public static final class Event {
        public final String name;
        public final JSONObject params;
        public final long userId;

        Event(String name, JSONObject params, long userId) {
            this.name = name;
            this.params = params;
            this.userId = userId;
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();
    private static AppLogUrlConfig urlConfig;
    private static long userId;
    private static JSONObject customHeaders = new JSONObject();

    private AppLogHelper() {
    }

    public static synchronized void init(Context context, AppLogUrlConfig config) {
        AppLogHelper.urlConfig = config;
        AppLogDeviceInfo.register(context);
    }

    public static synchronized AppLogUrlConfig getUrlConfig() {
        return urlConfig;
    }

    public static synchronized void setUserId(long id) {
        userId = id;
    }

    public static synchronized void setCustomHeaders(JSONObject headers) {
        customHeaders = headers == null ? new JSONObject() : headers;
    }

    public static synchronized void onEventV3(String event, JSONObject params) {
        JSONObject copy;
        try {
            copy = params == null ? new JSONObject() : new JSONObject(params.toString());
        } catch (org.json.JSONException e) {
            copy = new JSONObject();
        }
        EVENTS.add(new Event(event, copy, userId));
    }

    /** The params of the latest event of this name, or null. */
    public static synchronized JSONObject lastEvent(String name) {
        for (int i = EVENTS.size() - 1; i >= 0; i--) {
            if (EVENTS.get(i).name.equals(name)) {
                return EVENTS.get(i).params;
            }
        }
        return null;
    }
}
