/*
 * Takes TNC network configuration JSON, either pushed by the server or read back from a cache. It
 * decides by request region and source whether to accept the config, hands the raw JSON to
 * TncDispatcher and PreloadManager, and parses it into a TncConfig. The main process handles
 * server updates and reloads from SharedPreferences. Other processes reload from
 * MultiProcessConfigStore slots 4, 5 and 6, which handleConfigChanged fills with the raw config
 * string, the etag and the abtest value. parseConfig also refills the dispatcher's shared host
 * replace map.
 */
package gsdk.library.wrapper_net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import gsdk.library.wrapper_utility.Logger;

public class TncConfigHandler {
    private static final String LOG_TAG = "TNCConfigHandler";

    /**
     * Region and source of the most recently accepted config, set only inside isTncAccepted.
     */
    private String tncRegion = "";
    private String tncPlaceholder = "";
    private String tncSource = "";
    /**
     * Set through setAbTest, then passed to the dispatcher and persisted on each server config
     * change.
     */
    private String abTest = "";

    /**
     * Only ever assigned a non-null object, so getConfig never returns null.
     */
    private TncConfig config;
    /**
     * Gates handleConfigChanged and loadLocalConfig; loadLocalConfigForOtherProcess does not check
     * it.
     */
    private boolean mainProcess;
    private Context context;

    public TncConfigHandler(Context context, boolean mainProcess) {
        this.context = context;
        this.mainProcess = mainProcess;
        this.config = new TncConfig();
    }

    /**
     * 是否接受当前的TNC配置
     *
     * @param requestParams tnc请求参数
     * @return 是否接受当前TNC配置
     */
    private boolean isTncAccepted(String requestParams) {
        // Empty params, or region checks switched off, means acceptance without recording any
        // region or source.
        if (TextUtils.isEmpty(requestParams)) {
            return true;
        }
        if (!UserRegionProvider.getInstance().isRegionEnabled()) {
            return true;
        }
        final List<Pair<String, String>> results = new ArrayList<>();
        // The pairs are read by position, not by key: index 0 gives the region value, index 1 the
        // source value, and index 2 the force flag. For example, pairs (r, cn), (s, did),
        // (force_accept, true) are accepted at once with region cn and source did.
        final boolean ret = KeyValueParser.parse(requestParams, ";", "=", results);
        // A parse failure or any pair count other than three falls through to rejection.
        if (ret && results.size() == 3) {
            String tncSourceTmp = results.get(1).second;
            String tncRegionTmp = results.get(0).second;
            // 强制替换更新配置
            if (results.get(2).first.equals("force_accept")
                    && results.get(2).second.equals("true")) {
                tncRegion = tncRegionTmp;
                tncSource = tncSourceTmp;
                return true;
            }

            boolean accept = false;
            final String userSource = UserRegionProvider.getInstance().getSource();
            // A did or uid user accepts only a config whose source and region both match exactly.
            // For example, user did/us rejects did/eu. Any other user accepts every config whose
            // source is neither did nor uid.
            if (userSource.equals("did") || userSource.equals("uid")) {
                if (tncSourceTmp.equals(userSource) && tncRegionTmp.equals(UserRegionProvider.getInstance().getRegion())) {
                    accept = true;
                }
            } else {
                if (!tncSourceTmp.equals("did") && !tncSourceTmp.equals("uid")) {
                    accept = true;
                }
            }
            if (accept) {
                this.tncRegion = tncRegionTmp;
                this.tncSource = tncSourceTmp;
            }

            Logger.debug(LOG_TAG, "accept: " + accept + " tnc source: " + tncSourceTmp + " tnc region: " + tncRegionTmp + " user source: " + userSource + " user region: " + UserRegionProvider.getInstance().getRegion());

            return accept;
        }
        return false;
    }

    /**
     * 当收到服务端应下发配置时被触发
     *
     * @param tnc                请求返回结果
     * @param configSource       配置源
     * @param etag               服务端返回的配置 ETag
     * @param requestParams      tnc请求参数
     */
    public boolean handleConfigChanged(JSONObject tnc,
                                       TncDefaults.ConfigSource configSource,
                                       String etag,
                                       String requestParams,
                                       long rtt) {
        Logger.debug(LOG_TAG, "handleConfigChanged");
        // Non-main processes never apply server pushes; they pick up the result through
        // loadLocalConfigForOtherProcess.
        if (!mainProcess) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "handleConfigChanged: no mainProc");
            }
            return false;
        }
        // A rejected config is neither dispatched nor persisted.
        if (!isTncAccepted(requestParams)) {
            return false;
        }
        // Dispatch and preload see the raw JSON before parsing, so they receive it even when
        // parsing fails below.
        TncDispatcher.getInstance().onTncConfigChanged(tnc, configSource.code, etag, abTest, rtt);
        PreloadManager.getInstance().updateConfig(tnc);
        // 配置无效或解析失败时保存空配置
        String configStr = "";
        try {
            TncConfig newConfig = parseConfig(tnc);
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "handleConfigChanged, newConfig: " + (newConfig == null ? "null" : newConfig.toString()));
            }
            if (newConfig == null) {
                return false;
            }
            config = newConfig;
            configStr = tnc.toString();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            config = new TncConfig();
            return false;
        } finally {
            // Runs after every return in the try or catch, including the null-config return.
            // Writing both to SharedPreferences and to the multi-process store keeps other
            // processes in step.
            SharedPreferences sharedPreferences = context.getSharedPreferences("ttnet_tnc_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("tnc_config_str", configStr).apply();
            MultiProcessConfigStore.put(context, 4, configStr);
            // An empty etag leaves the previously stored etag in place rather than clearing it.
            if (!TextUtils.isEmpty(etag)) {
                editor.putString("ttnet_tnc_etag", etag).apply();
                MultiProcessConfigStore.put(context, 5, etag);
            }
            // Turns a null abTest into an empty string before storing.
            if (TextUtils.isEmpty(abTest)) {
                abTest = "";
            }
            editor.putString("ttnet_tnc_abtest", abTest).apply();
            MultiProcessConfigStore.put(context, 6, abTest);
        }
    }

    // 获取域名解析的默认配置
    private String getDefaultDomainJson() {
        // Returns the string stored under "data" in the built-in default JSON. Returns null when
        // no default exists, or when that JSON is malformed or lacks "data".
        if (TextUtils.isEmpty(TncDefaults.getDomainDefaultJson())) {
            Logger.debug(LOG_TAG, "getGetDomainDefaultJson no existed");
            return null;
        }
        String resolveConfig = null;
        try {
            JSONObject parsedJson = new JSONObject(TncDefaults.getDomainDefaultJson());
            resolveConfig = parsedJson.getString("data");
            Logger.debug(LOG_TAG, "use get domain default json.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolveConfig;
    }

    /**
     * 在主进程中加载本地缓存的配置
     *
     * @param rtt rtt
     */
    public void loadLocalConfig(long rtt) {
        Logger.debug(LOG_TAG, "load local config");
        if (!mainProcess) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("ttnet_tnc_config", Context.MODE_PRIVATE);
        // Keys match those written by handleConfigChanged.
        String json = sp.getString("tnc_config_str", null);
        String etag = sp.getString("ttnet_tnc_etag", null);
        String abtest = sp.getString("ttnet_tnc_abtest", null);
        // An empty stored string, such as the one saved after a failed parse, also triggers the
        // default fallback.
        if (TextUtils.isEmpty(json)) {
            json = getDefaultDomainJson();
            if (TextUtils.isEmpty(json)) {
                Logger.debug(LOG_TAG, "load local config failed.");
                return;
            }
        }
        try {
            JSONObject tnc = new JSONObject(json);
            // Cached configs are reported with the TTCACHE source code and skip the acceptance
            // check.
            TncDispatcher.getInstance().onTncConfigChanged(tnc, TncDefaults.ConfigSource.TTCACHE.code, etag, abtest, rtt);
            PreloadManager.getInstance().updateConfig(tnc);
            TncConfig newConfig = parseConfig(tnc);
            // parseConfig returns null only on an exception; in that case the current config is
            // kept.
            if (newConfig != null) {
                config = newConfig;
            }
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "loadLocalConfig: " + (newConfig == null ? "null" : newConfig.toString()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "loadLocalConfig: except: " + e.getMessage());
            }
        }
    }

    /**
     * 在非主进程中加载本地缓存的配置
     */
    public void loadLocalConfigForOtherProcess(long tncRequestRtt) {
        try {
            // Slot 4 holds the raw config string; slots 5 and 6 hold the etag and abtest.
            String json = MultiProcessConfigStore.get(context, 4);
            if (TextUtils.isEmpty(json)) {
                json = getDefaultDomainJson();
                if (TextUtils.isEmpty(json)) {
                    Logger.debug(LOG_TAG, "load local config failed.");
                    return;
                }
            }
            JSONObject tncJson = new JSONObject(json);
            // Parsed before dispatching, unlike the other paths, so the host replace map is
            // already rebuilt when the dispatcher is notified.
            TncConfig config = parseConfig(tncJson);
            String etag = MultiProcessConfigStore.get(context, 5);
            String abtest = MultiProcessConfigStore.get(context, 6);
            TncDispatcher.getInstance().onTncConfigChanged(tncJson, TncDefaults.ConfigSource.TTCACHE.code, etag, abtest, tncRequestRtt);
            PreloadManager.getInstance().updateConfig(tncJson);
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "loadLocalConfigForOtherProcess, config: " + (config == null ? "null" : config.toString()));
            }
            if (config != null) {
                // Assigns the field; the local variable of the same name shadows it.
                this.config = config;
            }
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(LOG_TAG, "loadLocalConfigForOtherProcess, except: " + e.getMessage());
            }
        }
    }

    public TncConfig getConfig() {
        return config;
    }

    private TncConfig parseConfig(JSONObject tnc) {
        try {
            // Cleared first, so a config without host_replace_map, or one that fails midway,
            // leaves the shared map empty or partly filled rather than stale.
            TncDispatcher.getInstance().getHostReplaceMap().clear();
            final JSONObject tncConfig = tnc.optJSONObject("tnc_config");
            TncConfig config = new TncConfig();
            // A missing tnc_config object yields a default TncConfig, not null.
            if (tncConfig == null) {
                return config;
            }
            if (tncConfig.has("local_enable")) {
                // Any non-zero integer enables the feature; a non-integer value throws and makes
                // the whole parse return null.
                config.localEnable = tncConfig.getInt("local_enable") != 0;
            }
            if (tncConfig.has("probe_enable")) {
                config.probeEnable = tncConfig.getInt("probe_enable") != 0;
            }

            // Hosts are stored as map keys with value 0, and empty entries are skipped. An absent
            // key gives null, while an empty array gives an empty map.
            if (tncConfig.has("local_host_filter")) {
                JSONArray filters = tncConfig.getJSONArray("local_host_filter");
                HashMap<String, Integer> hostFilter = new HashMap<>();
                if (filters.length() > 0) {
                    for (int i = 0; i < filters.length(); i++) {
                        final String key = filters.getString(i);
                        if (!TextUtils.isEmpty(key)) {
                            hostFilter.put(key, 0);
                        }
                    }
                }
                config.localHostFilter = hostFilter;
            } else {
                config.localHostFilter = null;
            }

            // host 更换规则解析
            if (tncConfig.has("host_replace_map")) {
                JSONObject hosts = tncConfig.getJSONObject("host_replace_map");
                if (hosts.length() > 0) {
                    Iterator keys = hosts.keys();
                    while (keys.hasNext()) {
                        final String key = (String) keys.next();
                        final String value = hosts.getString(key);
                        // Pairs with an empty key or an empty value are dropped.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            TncDispatcher.getInstance().getHostReplaceMap().put(key, value);
                        }
                    }
                }
            }

            // tnc 配置项解析
            config.reqToCnt = tncConfig.optInt("req_to_cnt", config.reqToCnt);
            config.reqToApiCnt = tncConfig.optInt("req_to_api_cnt", config.reqToApiCnt);
            config.reqToIpCnt = tncConfig.optInt("req_to_ip_cnt", config.reqToIpCnt);
            config.reqErrCnt = tncConfig.optInt("req_err_cnt", config.reqErrCnt);
            config.reqErrApiCnt = tncConfig.optInt("req_err_api_cnt", config.reqErrApiCnt);
            config.reqErrIpCnt = tncConfig.optInt("req_err_ip_cnt", config.reqErrIpCnt);
            config.updateInterval = tncConfig.optInt("update_interval", config.updateInterval);
            config.updateRandomRange = tncConfig.optInt("update_random_range", config.updateRandomRange);
            config.httpCodeBlack = tncConfig.optString("http_code_black", config.httpCodeBlack);
            return config;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes effect on the next handleConfigChanged, which dispatches and persists it.
     */
    public void setAbTest(String abTest) {
        this.abTest = abTest;
    }
}
