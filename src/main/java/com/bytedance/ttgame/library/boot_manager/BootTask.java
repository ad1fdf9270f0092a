package com.bytedance.ttgame.library.boot_manager;

/** Starts one sub-module; built with the module's SubModuleContext. */
public abstract class BootTask {
    protected final SubModuleContext context;

    public BootTask(SubModuleContext context) {
        this.context = context;
    }

    public abstract void doInit();
}
