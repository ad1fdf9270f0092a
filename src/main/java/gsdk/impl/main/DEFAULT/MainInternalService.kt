/*
 * Gives other modules the app context, SDK config, device id and account DAO, and sends their
 * analytics and monitor events out through AppLogHelper.onEventV3. monitorJson wraps a monitor
 * event into one object with category, metric and extra keys, and SdkMonitorLogService reuses it
 * so both keep the same shape.
 */
package gsdk.impl.main.DEFAULT

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.database.api.UserInfoDao
import com.bytedance.ttgame.rocketapi.account.IAccountService
import gsdk.library.wrapper_applog.AppLogDeviceInfo
import gsdk.library.wrapper_applog.AppLogHelper
import org.json.JSONObject

/** Hands events to AppLog, where AppLogHelper.lastEvent() reads them back. */
class MainInternalService(private val appContext: Context, private val config: SdkConfig) : IMainInternalService {

    override fun getAppContext(): Context = appContext

    override fun getSdkConfig(): SdkConfig = config

    override fun getDeviceId(): String? = AppLogDeviceInfo.getDeviceId()

    override fun sendLog(event: String, params: JSONObject?) {
        AppLogHelper.onEventV3(event, params)
    }

    override fun sendItfStatistics(interfaceName: String, params: Map<String, Any?>?) {
        val obj = JSONObject().put("interface_name", interfaceName)
        // Params are copied in after interface_name, so a params key named interface_name
        // overwrites it.
        params?.forEach { (k, v) -> obj.put(k, v) }
        AppLogHelper.onEventV3(ITF_STATISTICS_EVENT, obj)
    }

    override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        AppLogHelper.onEventV3(serviceName, monitorJson(category, metric, extra))
    }

    override fun monitorCommonLog(logType: String, log: JSONObject?) {
        AppLogHelper.onEventV3(logType, log)
    }

    override fun appLogUpdateCustomHeaders() {
        // A missing account service counts as logged out, giving login_status 0.
        val login = ModuleManager.getService(IAccountService::class.java)?.isLogin ?: false
        AppLogHelper.setCustomHeaders(
            JSONObject()
                .put("sdk_version", GameSdkConfigService.SDK_VERSION)
                .put("app_id", config.appId)
                .put("channel", config.channel)
                .put("login_status", if (login) 1 else 0)
        )
    }

    /**
     * Each call goes through UserInfoDatabase, which reuses its proxied DAO while the application
     * context stays the same.
     */
    override fun getUserInfoDao(): UserInfoDao = UserInfoDatabase.getUserInfoDao(appContext)

    companion object {
        const val ITF_STATISTICS_EVENT = "gsdk_itf_statistics"

        fun monitorJson(category: JSONObject?, metric: JSONObject?, extra: JSONObject?): JSONObject =
            JSONObject().put("category", category).put("metric", metric).put("extra", extra)
    }
}
