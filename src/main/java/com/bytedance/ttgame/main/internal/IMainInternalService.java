package com.bytedance.ttgame.main.internal;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.IModuleApi;
import com.bytedance.ttgame.module.database.api.UserInfoDao;

import org.json.JSONObject;

import java.util.Map;

public interface IMainInternalService extends IModuleApi {
    Context getAppContext();

    SdkConfig getSdkConfig();

    String getDeviceId();

    /** An event for the analytics log (AppLog). */
    void sendLog(String event, JSONObject params);

    /** Counts a call of a public interface of the SDK. */
    void sendItfStatistics(String interfaceName, Map<String, Object> params);

    void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra);

    void monitorCommonLog(String logType, JSONObject log);

    /** Rebuilds the custom headers AppLog sends with every event, e.g. after a logout. */
    void appLogUpdateCustomHeaders();

    /** The account history table, with tokens encrypted at rest. */
    UserInfoDao getUserInfoDao();
}
