// Stand-in for the sign-in SDKs' registry: each registered platform gives one sign-in service.
// Tests pick the person who signs in on a platform with setAccountId (null: the person cancels).
package gsdk.library.wrapper_account;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlatformRegistry {
    public static final String DEFAULT_ACCOUNT_ID = "10001";

    public interface Platform {
        Object createService();
    }

    private static final List<Object> services = new ArrayList<>();
    private static final Map<String, String> accountIds = new HashMap<>();

    private PlatformRegistry() {
    }

    public static synchronized void init(Context context, Platform platform) {
        Object service = platform.createService();
        services.removeIf(s -> s.getClass() == service.getClass());
        services.add(service);
    }

    public static synchronized <T> T getService(Class<T> clazz) {
        for (Object service : services) {
            if (clazz.isInstance(service)) {
                return clazz.cast(service);
            }
        }
        return null;
    }

    /** platform: "facebook", "google", "twitter", "line", "kakao", "vk" or "tiktok". */
    public static synchronized void setAccountId(String platform, String accountId) {
        accountIds.put(platform, accountId);
    }

    static synchronized String accountId(String platform) {
        return accountIds.containsKey(platform) ? accountIds.get(platform) : DEFAULT_ACCOUNT_ID;
    }
}
