package com.bytedance.ttgame.framework.module.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/** Asks for runtime permissions and hands each result back to the one who asked. */
public final class PermissionMediator {
    public interface Listener {
        void onResult(boolean granted);
    }

    private static final SparseArray<Listener> LISTENERS = new SparseArray<>();

    private PermissionMediator() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, Listener listener) {
        LISTENERS.put(requestCode, listener);
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Called from an activity's onRequestPermissionsResult. A denial shows deniedMessage; the
     * listener of requestCode, if any, learns whether all were granted.
     */
    public static void dispatchPermissionResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, String deniedMessage) {
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            CustomToast.showToast(activity, deniedMessage);
        }
        Listener listener = LISTENERS.get(requestCode);
        LISTENERS.remove(requestCode);
        if (listener != null) {
            listener.onResult(granted);
        }
    }
}
