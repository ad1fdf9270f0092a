/*
 * Finds the name of the running process and checks whether it is the app's main process, whose
 * name equals the package name. killCurrentProcess ends this process by its own pid.
 */
package com.bytedance.ttgame.sdk.module.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    public static String getProcessName(Context context) {
        // Application.getProcessName exists from API 28 and is tried first.
        String name = Application.getProcessName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            // Fallback: the running-process list is searched for this pid.
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // When no name is found, the package name is returned, so isInMainProcess then reports
        // true.
        return context.getPackageName();
    }

    /** The main process carries the package name as its process name. */
    public static boolean isInMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }
}
