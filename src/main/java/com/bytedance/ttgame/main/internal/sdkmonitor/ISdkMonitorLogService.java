package com.bytedance.ttgame.main.internal.sdkmonitor;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

import org.json.JSONObject;

/** The SDK's own health monitoring, apart from the game's analytics. */
public interface ISdkMonitorLogService extends IModuleApi {
    void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra);

    void monitorCommonLog(String logType, JSONObject log);

    IModuleLogger newModuleLogger(String moduleName);
}
