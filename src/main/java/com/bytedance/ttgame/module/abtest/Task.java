package com.bytedance.ttgame.module.abtest;

import com.bytedance.ttgame.library.boot_manager.BootTask;
import com.bytedance.ttgame.library.boot_manager.SubModuleContext;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;

/** The abtest module has no work before the game asks for it; its start is logged. */
public class Task extends BootTask {
    public Task(SubModuleContext context) {
        super(context);
    }

    @Override
    public void doInit() {
        ISdkMonitorLogService monitor = ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class);
        if (monitor != null) {
            monitor.newModuleLogger("gsdk_abtest").i("Task", "abtest started for app " + context.getSdkConfig().appId);
        }
    }
}
