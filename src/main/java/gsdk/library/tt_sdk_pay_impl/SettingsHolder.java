package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;

import com.bytedance.android.pipopay.impl.setttings.PipoOnlineSettings;

import gsdk.library.wrapper_push.SettingsManager;

/**
 * The pay module's settings: those kept on the device, laid over by those fetched online.
 */
public class SettingsHolder {
    private static final SettingsHolder INSTANCE = new SettingsHolder();
    private volatile Context context;

    public static SettingsHolder getInstance() {
        return INSTANCE;
    }

    public void init(InitParams params) {
        context = params.context.getApplicationContext();
    }

    public PipoOnlineSettings getOnlineSettings() {
        return SettingsManager.obtain(context, PipoOnlineSettings.class);
    }

    /** The settings as kept on the device: the same object, which fetch lays the online values over. */
    public PipoOnlineSettings getLocalSettings() {
        return getOnlineSettings();
    }
}
