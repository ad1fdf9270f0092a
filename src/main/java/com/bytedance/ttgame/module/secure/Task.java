/*
 * doInit only hands the check to the background executor and returns. The job times emulatorType
 * and reports start, result and end through SimulatorMonitor, with result 1 when a marker matched
 * and 0 otherwise.
 */
package com.bytedance.ttgame.module.secure;

import android.os.Build;
import android.os.SystemClock;

import com.bytedance.ttgame.core.scheduler.SchedulerService;
import com.bytedance.ttgame.library.boot_manager.BootTask;
import com.bytedance.ttgame.library.boot_manager.SubModuleContext;

import gsdk.impl.main.DEFAULT.SimulatorMonitor;

/** Checks in the background whether the game runs on an emulator and reports the result. */
public class Task extends BootTask {
    private static final String[] EMULATOR_MARKERS = {"generic", "goldfish", "ranchu", "emulator", "sdk_gphone", "robolectric"};

    public Task(SubModuleContext context) {
        super(context);
    }

    @Override
    public void doInit() {
        SchedulerService.getInstance().getExecutor(SchedulerService.TYPE_BACKGROUND).execute(() -> {
            long start = SystemClock.elapsedRealtime();
            SimulatorMonitor.reportSimulatorClientStart();
            String type = emulatorType();
            int result = type.isEmpty() ? 0 : 1;
            long duration = SystemClock.elapsedRealtime() - start;
            SimulatorMonitor.reportSimulatorClientResult(duration, type, result);
            SimulatorMonitor.reportSimulatorEnd(duration, type, result, "client");
            SimulatorMonitor.logEmulatorMessage("emulator check: " + (result == 1 ? type : "none"));
        });
    }

    /** The first emulator marker found in the build properties, or "" on a real device. */
    static String emulatorType() {
        // Joins fingerprint, hardware, product and model in lowercase, so one contains test per
        // marker covers all four. The array order decides which marker is returned: text holding
        // both generic and ranchu yields generic.
        String props = (Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.PRODUCT + " " + Build.MODEL).toLowerCase();
        for (String marker : EMULATOR_MARKERS) {
            if (props.contains(marker)) {
                return marker;
            }
        }
        return "";
    }
}
