package gsdk.library.tt_sdk_pay_impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters sent with each server call: InitParams.extraInfo and the last paying user.
 */
public class ExtraInfoHolder {
    private static Map<String, String> extraInfo = new HashMap<>();

    public static synchronized void set(Map<String, String> info) {
        extraInfo = info == null ? new HashMap<>() : new HashMap<>(info);
    }

    public static synchronized void set(String userId) {
        extraInfo.put("user_id", userId);
    }

    public static synchronized Map<String, String> get() {
        return new HashMap<>(extraInfo);
    }
}
