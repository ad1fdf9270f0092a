package com.bytedance.ttgame.framework.module.spi;

/** Marker of the service interfaces ModuleManager serves. */
public interface IModuleApi {
}
