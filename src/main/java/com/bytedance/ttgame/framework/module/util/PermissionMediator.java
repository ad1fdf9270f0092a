package com.bytedance.ttgame.framework.module.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/** Tells the user when a runtime permission an SDK screen asked for was denied. */
public final class PermissionMediator {
    private PermissionMediator() {
    }

    /** Called from an activity's onRequestPermissionsResult; a denial shows deniedMessage. */
    public static void dispatchPermissionResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, String deniedMessage) {
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            CustomToast.showToast(activity, deniedMessage);
        }
    }
}
