/*
 * Shows a verification dialog from the Turing SDK for a shark code returned by the server, and
 * forwards the result to a SharkCallback. The dialog method builds a TuringConfig from the main
 * internal service's SDK config, app information and device ids, then initializes the SDK
 * singleton with it. It sets a challenge code derived from the server code and opens the dialog on
 * the given activity. toRegionType and toChallengeCode translate server values into the SDK's
 * inputs, and isVerifyFail lets callers classify a result code.
 */
package gsdk.library.tt_sdk_account_impl

import android.app.Activity
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import gsdk.library.wrapper_account.TuringConfig.TuringConfigBuilder
import gsdk.library.wrapper_account.TuringConfig.TuringRegionType
import gsdk.library.wrapper_account.TuringSdk
import gsdk.library.wrapper_account.VerifyDialogCallback
import gsdk.library.wrapper_applog.AppLogDeviceInfo
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale

/**
 * desc   : 夏科处理帮助类
 */
object SharkProcessingHelper {

    private const val TAG = "SharkProcessingHelper"

    /**
     * onFail receives the callback itself as its third argument, so the handler can reach the same
     * callback instance.
     */
    interface SharkCallback {
        fun onSuccess()
        fun onFail(errorCode: Int, message: JSONObject?, callback: SharkCallback?)
    }

    /**
     * 显示夏科处理弹窗
     *
     * @param activity        上下文，Dialog 的创建需要
     * @param serverSharkCode 服务端传入的夏科校验码
     * @param callback        校验结果回调
     */
    @JvmStatic
    fun showSharkProcessingDialog(
        activity: Activity?,
        serverSharkCode: Int,
        callback: SharkCallback?
    ) {
        Timber.tag(TAG)
            .d("showSharkProcessingDialog -> activity: $activity, serverSharkCode: $serverSharkCode, callback: $callback")
        // With no callback there is no one to report to, so nothing is shown. A missing activity
        // is reported as code -1 with a null message, because the dialog needs an activity.
        if (callback == null) return

        if (activity == null) {
            callback.onFail(-1, null, callback)
            return
        }

        // Every config value goes through getService with !!, so this step requires
        // IMainInternalService to be registered. appVersion is the version code converted to a
        // string.
        val turingConfig = TuringConfigBuilder()
            .appId(
                ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.appId
            )
            .appName(
                AppInfoUtil.getAppName(
                    ModuleManager.getService(IMainInternalService::class.java)!!.appContext
                )
            )
            .appVersion(
                "" + AppInfoUtil.getAppVersionCode(
                    ModuleManager.getService(IMainInternalService::class.java)!!.appContext
                )
            )
            .language(Locale.getDefault().language)
            .channel(
                ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.channel
            )
            .deviceId(AppLogDeviceInfo.getServerDeviceId())
            .installId(AppLogDeviceInfo.getInstallId())
            .regionType(
                toRegionType(
                    ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.serverRegion
                ).also {
                    Timber.tag(TAG).d("showSharkProcessingDialog -> regionType: $it")
                }
            )
            .build(ModuleManager.getService(IMainInternalService::class.java)!!.appContext)
        // init runs on every call with a freshly built config. The challenge code is then set on
        // the instance's config after init and before the dialog opens.
        val turing = TuringSdk.getInstance().init(turingConfig)
        val config = turing.config
        // For example, -30002 gives 1104, -30001 gives 1105, and any other server code, such as
        // -30000, gives -1.
        val challengeCode = toChallengeCode(serverSharkCode)
        Timber.tag(TAG).d("showSharkProcessingDialog -> challengeCode: $challengeCode")
        config.challengeCode = challengeCode
        turing.showVerifyDialog(
            activity,
            2,
            object : VerifyDialogCallback {

                // The SDK's code and JSON are only logged here, because SharkCallback.onSuccess
                // carries no data.
                override fun onSuccess(code: Int, json: JSONObject?) {
                    Timber.tag(TAG)
                        .d("showSharkProcessingDialog -> showVerifyDialog -> onSuccess -> code: $code, json: ${json?.toString()}")
                    callback.onSuccess()
                }

                override fun onFail(code: Int, json: JSONObject?) {
                    Timber.tag(TAG)
                        .d("showSharkProcessingDialog -> showVerifyDialog -> onFail -> code: $code, json: ${json?.toString()}")
                    // On failure, the SDK's code and JSON are passed through unchanged.
                    callback.onFail(code, json, callback)
                }
            }
        )
    }

    /**
     * Any region other than 0, 10 or 20 falls back to REGION_SINGAPOER, so 30 yields the same type
     * as 10.
     */
    private fun toRegionType(serverRegion: Int): TuringRegionType {
        return when (serverRegion) {
            0 -> TuringRegionType.REGION_CHINA
            10 -> TuringRegionType.REGION_SINGAPOER
            20 -> TuringRegionType.REGION_USA_EAST
            else -> TuringRegionType.REGION_SINGAPOER
        }
    }

    private fun toChallengeCode(serverSharkCode: Int): Int {
        return when (serverSharkCode) {
            -30002 -> 1104
            -30001 -> 1105
            else -> -1
        }
    }

    /**
     * 是否是夏科校验失败
     */
    fun isVerifyFail(code: Int): Boolean {
        // This returns true for exactly six codes: 2, 3, 4, 5, 998 and 1000. Every other code
        // returns false, including the -1 sent when the activity is missing.
        return code == 4
                || code == 2
                || code == 5
                || code == 3
                || code == 1000
                || code == 998
    }
}
