/*
 * Routes every uncaught exception through a list of crash plugins before the crash SDK and the
 * previously installed handler see it. install builds a guard with a database-exception plugin and
 * a rule-based plugin, wraps the current default handler, and sets the guard as the new default.
 * Plugins are tried in list order. The first enabled one whose handle returns true ends the chain,
 * so that crash is neither reported nor passed on. The nested rules provider reads crash rules
 * from the settings cache and reports each rule hit to the monitor service.
 */
package gsdk.impl.main.DEFAULT

import android.content.Context
import com.bytedance.crash.CrashReports
import com.bytedance.crash.CrashType
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.cache.ICacheService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The uncaught-exception handler the SDK installs at its start. A crash some enabled plugin
 * handles is swallowed; any other is reported to the crash SDK and passed on to [next].
 */
class CrashGuard(
    private val plugins: List<CrashPlugin>,
    private val next: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        for (plugin in plugins) {
            val handled = try {
                // isEnabled is read first, so a disabled plugin's handle is never called.
                plugin.isEnabled && plugin.handle(t, e)
            } catch (th: Throwable) {
                // A plugin that throws while handling counts as not handled, so the loop goes on
                // to the next plugin and the crash can still reach the report.
                DebugLog.log(plugin.pluginName, "handle failed, $th")
                false
            }
            if (handled) {
                DebugLog.log(plugin.pluginName, "swallowed ${e.javaClass.name} on ${t.name}")
                return
            }
        }
        // Reached only when no plugin took the crash; with next null, this report is the last
        // step.
        CrashReports.report(CrashType.JAVA, t, e)
        next?.uncaughtException(t, e)
    }

    /** Crash rules come from the SDK settings, as a JSON list under [KEY_CRASH_RULES]. */
    class SettingsRules(private val context: Context) : UnityExceptionPlugin.CrashConfigProvider {
        override val rules: List<CrashRule>?
            get() {
                // No cache service or no stored value gives null rather than an empty list, and
                // malformed JSON makes Gson throw out of this getter.
                val json = ModuleManager.getService(ICacheService::class.java)
                    ?.getString(ICacheService.SETTINGS_REPO, KEY_CRASH_RULES, null) ?: return null
                return Gson().fromJson(json, object : TypeToken<List<CrashRule>>() {}.type)
            }

        override fun onRuleHit(rule: CrashRule) {
            ModuleManager.getService(ISdkMonitorLogService::class.java)
                ?.monitorEvent(EVENT_RULE_HIT, JSONObject().put("rule", rule.toString()), null, null)
        }

        override val appVersion: String
            get() = AppInfoUtil.getAppVersionName(context)
        override val appVersionCode: Int
            get() = AppInfoUtil.getAppVersionCode(context)
    }

    companion object {
        const val KEY_CRASH_RULES = "gsdk_crash_rules"
        const val EVENT_RULE_HIT = "gsdk_crash_rule_hit"
        const val EVENT_DB_EXCEPTION = "gsdk_db_exception"

        @JvmStatic
        fun install(context: Context): CrashGuard {
            val dbListener = object : DatabaseExceptionPlugin.ExceptionListener {
                override fun onException(thread: Thread?, e: Throwable?) {
                    ModuleManager.getService(ISdkMonitorLogService::class.java)?.monitorEvent(
                        EVENT_DB_EXCEPTION,
                        JSONObject().put("exception", e?.javaClass?.name).put("thread", thread?.name),
                        null, null
                    )
                }
            }
            val guard = CrashGuard(
                listOf(
                    DatabaseExceptionPlugin(dbListener),
                    UnityExceptionPlugin(SettingsRules(context), ProcessUtils.getProcessName(context))
                ),
                Thread.getDefaultUncaughtExceptionHandler().let { if (it is CrashGuard) it.next else it }
            )
            Thread.setDefaultUncaughtExceptionHandler(guard)
            return guard
        }
    }
}
