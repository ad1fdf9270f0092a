/*
 * Sends login metrics for the m_login scene to the GPM service: a success or failure rate under
 * sn_login_statistics, and a start and end cost pair under sn_login_cost. Each public method
 * builds a map holding the login way, adds the UI flag and a region marker through
 * addCommonParams, and calls the matching monitor method. loginCostStart and loginCostEnd pass the
 * same sub-scene, scene and empty third argument, so a cost measurement needs a start call
 * followed by an end call. Exceptions raised while reporting are caught and logged as warnings, so
 * they do not propagate to the caller. If the GPM service is missing, the call is skipped.
 */
package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.module.gpm.api.IGPMService

/**
 * 登录打点上报管理类
 *
 */
object LoginSceneReportManager {

    private const val TAG = "TTGPMLoginSceneReportManager"

    // 场景名称
    private const val SCENE_NAME = "m_login"

    // 子场景名称
    interface SceneConstants {
        companion object {
            // 登录统计（成功/失败率）
            const val SCENE_LOGIN_STATISTICS = "sn_login_statistics"

            // 登录耗时
            const val SCENE_LOGIN_COST = "sn_login_cost"
        }
    }

    // 打点参数Key
    interface ParamKeys {
        companion object {
            // 登录方式
            const val PARAM_LOGIN_WAY = "login_way"

            // 区服
            const val PARAM_REGION = "region"

            // 控制标
            const val PARAM_UI_FLAG = "ui_flag"
        }
    }

    /**
     * 上报登录成功
     * @param loginWay 登录方式
     */
    @JvmStatic
    fun reportLoginSuccess(loginWay: String?) {
        try {
            val params = mutableMapOf<String, Any>().apply {
                // A null login way is sent as an empty string because the map only holds non-null
                // values.
                put(ParamKeys.PARAM_LOGIN_WAY, loginWay ?: "")
            }
            // If IGameSdkConfigService is not registered, the !! inside addCommonParams throws.
            // The catch below then logs it, and this metric is not sent.
            addCommonParams(params)

            (ModuleManager.getService(IGPMService::class.java))?.monitorRateSuccess(
                SceneConstants.SCENE_LOGIN_STATISTICS,
                SCENE_NAME,
                params
            )
        } catch (e: Exception) {
            AccountLogger.w(TAG, "reportLoginSuccess -> error info: $e")
        }
    }

    /**
     * 上报登录失败
     * @param loginWay 登录方式
     */
    @JvmStatic
    fun reportLoginFail(loginWay: String?) {
        try {
            val params = mutableMapOf<String, Any>().apply {
                put(ParamKeys.PARAM_LOGIN_WAY, loginWay ?: "")
            }
            addCommonParams(params)

            (ModuleManager.getService(IGPMService::class.java))?.monitorRateFailed(
                SceneConstants.SCENE_LOGIN_STATISTICS,
                SCENE_NAME,
                params
            )
        } catch (e: Exception) {
            AccountLogger.w(TAG, "reportLoginFail -> error info: $e")
        }
    }

    /**
     * 开始登录耗时打点
     * @param loginWay 登录方式
     */
    @JvmStatic
    fun loginCostStart(loginWay: String?) {
        try {
            val params = mutableMapOf<String, Any>().apply {
                // The parameters here must match those sent by loginCostEnd, because both calls
                // describe the same measurement.
                put(ParamKeys.PARAM_LOGIN_WAY, loginWay ?: "")
            }
            addCommonParams(params)

            (ModuleManager.getService(IGPMService::class.java))?.monitorCostStart(
                SceneConstants.SCENE_LOGIN_COST,
                SCENE_NAME,
                "",
                params
            )
        } catch (e: Exception) {
            AccountLogger.w(TAG, "loginCostStart -> error info: $e")
        }
    }

    /**
     * 结束登录耗时打点
     * @param loginWay 登录方式
     */
    @JvmStatic
    fun loginCostEnd(loginWay: String?) {
        try {
            val params = mutableMapOf<String, Any>().apply {
                put(ParamKeys.PARAM_LOGIN_WAY, loginWay ?: "")
            }
            addCommonParams(params)

            (ModuleManager.getService(IGPMService::class.java))?.monitorCostEnd(
                SceneConstants.SCENE_LOGIN_COST,
                SCENE_NAME,
                "",
                params
            )
        } catch (e: Exception) {
            AccountLogger.w(TAG, "loginCostEnd -> error info: $e")
        }
    }

    /**
     * 添加公共参数
     */
    private fun addCommonParams(params: MutableMap<String, Any>?) {
        // For example, loginWay "phone" in a CN-flavor build produces {login_way: "phone",
        // ui_flag: <config uiFlag>, region: 1}; any other flavor sends region 0.
        params?.apply {
            val config =
                ModuleManager.getService(IGameSdkConfigService::class.java)!!
            put(ParamKeys.PARAM_UI_FLAG, config.uiFlag)
            put(
                ParamKeys.PARAM_REGION,
                if (com.bytedance.ttgame.framework.module.util.isCnFlavor())
                    1
                else
                    0
            )
        }
    }
}
