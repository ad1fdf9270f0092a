// Stand-in for the SDK's push/settings wrapper: a small replacement keeping one settings object per
// settings class for the life of the process.
package gsdk.library.wrapper_push;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class SettingsManager {
    private static final Map<Class<?>, Object> SETTINGS = new HashMap<>();

    private SettingsManager() {
    }

    public static synchronized <T> T obtain(Context context, Class<T> settingsClass) {
        Object settings = SETTINGS.get(settingsClass);
        if (settings == null) {
            try {
                settings = settingsClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(settingsClass + " has no public no-arg constructor", e);
            }
            SETTINGS.put(settingsClass, settings);
        }
        return settingsClass.cast(settings);
    }
}
