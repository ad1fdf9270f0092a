package com.bytedance.ttgame.module.godzilla;

import com.bytedance.ttgame.library.boot_manager.BootTask;
import com.bytedance.ttgame.library.boot_manager.SubModuleContext;

import gsdk.impl.main.DEFAULT.CrashGuard;

/** Crash protection: installs the handler that swallows the crashes its plugins recognise. */
public class Task extends BootTask {
    public Task(SubModuleContext context) {
        super(context);
    }

    @Override
    public void doInit() {
        CrashGuard.install(context.getAppContext());
    }
}
