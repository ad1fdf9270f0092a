package gsdk.library.tt_sdk_pay_impl;

import android.content.Context;

import com.bytedance.android.pipopay.PipoPay;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a game hands PipoPayManager.setConfig.
 */
public class InitParams {
    public Context context;
    public final Observers observers = new Observers();
    /** Receives the pay events; may be null. */
    public PipoPay.Monitor eventMonitor;
    /** Hears the purchases each purchase flow ends with; may be null. */
    public PayListener listener;
    /** Extra parameters sent with each server call. */
    public Map<String, String> extraInfo = new HashMap<>();
    public PayOptions billingOptions = new PayOptions();
    public PayOptions serverConfig = new PayOptions();
    /** clear() looks for preregister rewards. */
    public boolean autoQueryRewards;

    public InitParams(Context context) {
        this.context = context;
    }

    public static class Observers extends CopyOnWriteArrayList<PayObserver> {
        /** The first observer, or null. */
        public PayObserver get() {
            return isEmpty() ? null : get(0);
        }
    }
}
