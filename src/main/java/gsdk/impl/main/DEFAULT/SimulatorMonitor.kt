/*
 * Reports emulator-detection progress as log events: a login environment event, client and server
 * start and result events, and an end event. Each is built as a JSON object and sent through the
 * main internal service's sendLog, while logEmulatorMessage writes free text through a module
 * logger instead. The logger is created when the object is first used, so the SDK monitor log
 * service must be registered by then.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.IModuleLogger
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object SimulatorMonitor {

    private const val EVENT_LOGIN_RESULT = "login_gpsdk_res"
    private const val EVENT_CLIENT_START = "simulator_client_start"
    private const val EVENT_CLIENT_RESULT = "simulator_client_result"
    private const val EVENT_SERVER_START = "simulator_server_start"
    private const val EVENT_SERVER_RESULT = "simulator_server_result"
    private const val EVENT_END = "simulator_end"

    private const val EVENT_MODULE = "game_secure_emulator"

    private val logger: IModuleLogger

    init {
        // This runs on first access to any member, so even the sendLog-only reporters fail with a
        // null assertion if the monitor log service is not registered yet.
        logger = ModuleManager.getService(ISdkMonitorLogService::class.java)!!.newModuleLogger("gsdk_secure_service")
    }

    fun reportEnvironment(environment: Int) {
        val obj = JSONObject()
        try {
            obj.put("environment", environment)
        } catch (e: JSONException) {
            Timber.w(e.toString())
        }
        val api = ModuleManager.getService(IMainInternalService::class.java)
        // This is asserted non-null: a missing main internal service throws to the caller rather
        // than silently dropping the event.
        api!!.sendLog(EVENT_LOGIN_RESULT, obj)
    }

    @JvmStatic
    fun reportSimulatorClientStart() {
        val obj = JSONObject()
        val api = ModuleManager.getService(IMainInternalService::class.java)
        api!!.sendLog(EVENT_CLIENT_START, obj)
    }

    @JvmStatic
    fun reportSimulatorClientResult(duration: Long, type: String, result: Int) {
        val obj = JSONObject()
        try {
            obj.put("duration", duration)
            obj.put("simulator_type", type)
            obj.put("result", result)
        } catch (e: JSONException) {
            Timber.w(e.toString())
        }
        val api = ModuleManager.getService(IMainInternalService::class.java)
        api!!.sendLog(EVENT_CLIENT_RESULT, obj)
    }

    @JvmStatic
    fun reportSimulatorServerStart() {
        val obj = JSONObject()
        val api = ModuleManager.getService(IMainInternalService::class.java)
        api!!.sendLog(EVENT_SERVER_START, obj)
    }

    @JvmStatic
    fun reportSimulatorServerResult(duration: Long, type: String, result: Int) {
        val obj = JSONObject()
        try {
            obj.put("duration", duration)
            obj.put("simulator_type", type)
            obj.put("result", result)
        } catch (e: JSONException) {
            Timber.w(e.toString())
        }
        val api = ModuleManager.getService(IMainInternalService::class.java)
        api!!.sendLog(EVENT_SERVER_RESULT, obj)
    }

    @JvmStatic
    fun reportSimulatorEnd(duration: Long, type: String, result: Int, platform: String) {
        val obj = JSONObject()
        try {
            obj.put("duration", duration)
            obj.put("simulator_type", type)
            obj.put("result", result)
            obj.put("result_from", platform)
        } catch (e: JSONException) {
            Timber.w(e.toString())
        }
        val api = ModuleManager.getService(IMainInternalService::class.java)
        api!!.sendLog(EVENT_END, obj)
    }

    @JvmStatic
    fun logEmulatorMessage(msg: String) {
        logger.i(EVENT_MODULE, msg)
    }
}
