/*
 * Turns scene events into SDK monitor events. Rate calls report the metric success as 1 or 0. Cost
 * calls pair a start time kept in costStarts with a later end and report the elapsed milliseconds
 * as duration. Each report builds its category from scene, sub-scene and type, and copies params
 * into extra. Reports are dropped while no monitor service is registered.
 */
package com.bytedance.ttgame.module.gpm;

import android.os.SystemClock;

import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;
import com.bytedance.ttgame.module.gpm.api.IGPMService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reports rates and costs of game scenes to the SDK monitor under EVENT. */
public class GPMService implements IGPMService {
    public static final String EVENT = "gsdk_gpm";

    private final Map<String, Long> costStarts = new ConcurrentHashMap<>();

    @Override
    public void monitorRateSuccess(String subScene, String scene, Map<String, Object> params) {
        report(subScene, scene, "rate", "success", 1, params);
    }

    @Override
    public void monitorRateFailed(String subScene, String scene, Map<String, Object> params) {
        report(subScene, scene, "rate", "success", 0, params);
    }

    @Override
    public void monitorCostStart(String subScene, String scene, String key, Map<String, Object> params) {
        // The key joins scene, subScene and key with slashes. A second start for the same key
        // overwrites the first, so only the latest start is measured, and the params given here
        // are not kept.
        costStarts.put(scene + "/" + subScene + "/" + key, SystemClock.elapsedRealtime());
    }

    /** Reports the time since the matching monitorCostStart; without one nothing is reported. */
    @Override
    public void monitorCostEnd(String subScene, String scene, String key, Map<String, Object> params) {
        // remove makes each start usable once, so a repeated end finds nothing. For example, a
        // start at 10000 ms and an end at 10350 ms report a duration of 350.
        Long start = costStarts.remove(scene + "/" + subScene + "/" + key);
        if (start != null) {
            report(subScene, scene, "cost", "duration", SystemClock.elapsedRealtime() - start, params);
        }
    }

    private void report(String subScene, String scene, String type, String metricName, long value, Map<String, Object> params) {
        ISdkMonitorLogService monitor = ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class);
        if (monitor == null) {
            return;
        }
        try {
            JSONObject category = new JSONObject().put("scene", scene).put("sub_scene", subScene).put("type", type);
            JSONObject metric = new JSONObject().put(metricName, value);
            JSONObject extra = new JSONObject();
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    extra.put(e.getKey(), e.getValue());
                }
            }
            monitor.monitorEvent(EVENT, category, metric, extra);
        } catch (JSONException ignored) {
        }
    }
}
