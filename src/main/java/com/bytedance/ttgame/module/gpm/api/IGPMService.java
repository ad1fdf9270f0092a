package com.bytedance.ttgame.module.gpm.api;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

import java.util.Map;

/** Game performance monitoring: success rates and durations of the scenes of a game. */
public interface IGPMService extends IModuleApi {
    void monitorRateSuccess(String subScene, String scene, Map<String, Object> params);

    void monitorRateFailed(String subScene, String scene, Map<String, Object> params);

    void monitorCostStart(String subScene, String scene, String key, Map<String, Object> params);

    void monitorCostEnd(String subScene, String scene, String key, Map<String, Object> params);
}
