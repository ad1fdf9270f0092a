/*
 * Boot task that registers a new GPMService under IGPMService, so getService returns it only after
 * this doInit has run.
 */
package com.bytedance.ttgame.module.gpm;

import com.bytedance.ttgame.library.boot_manager.BootTask;
import com.bytedance.ttgame.library.boot_manager.SubModuleContext;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.module.gpm.api.IGPMService;

public class Task extends BootTask {
    public Task(SubModuleContext context) {
        super(context);
    }

    @Override
    public void doInit() {
        ModuleManager.INSTANCE.registerService(IGPMService.class, new GPMService());
    }
}
