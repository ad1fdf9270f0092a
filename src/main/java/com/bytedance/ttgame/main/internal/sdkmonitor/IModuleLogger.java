/*
 * Per-module logger with info and debug levels, each taking a tag.
 */
package com.bytedance.ttgame.main.internal.sdkmonitor;

public interface IModuleLogger {
    void i(String tag, String msg);

    void d(String tag, String msg);
}
