package gsdk.library.tt_sdk_pay_impl;

/**
 * The game's listener for purchase updates (InitParams.listener).
 */
public class ListenerHolder {
    private static volatile PayListener listener;

    public static void set(PayListener l) {
        listener = l;
    }

    public static PayListener get() {
        return listener;
    }
}
