/*
 * Implements VerifyService by building a Turing configuration from the SDK's app, device and
 * region settings on each dialog request, then showing the verification dialog on an activity held
 * in a static field. init always returns true and forceDisable always returns false, so the
 * service reports itself ready without doing any work. The caller must set verifyDialogActivity
 * before calling showVerifyDialog; while it is null, the dialog is not shown and the callback is
 * never invoked. Results come back through VerifyDialogCallback, which logs the code and forwards
 * only success or failure to the caller's callback.
 */
package gsdk.library.tt_sdk_account_impl

import android.app.Activity
import android.content.Context
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import gsdk.library.wrapper_account.TuringConfig.TuringConfigBuilder
import gsdk.library.wrapper_account.TuringConfig.TuringRegionType
import gsdk.library.wrapper_account.TuringSdk
import gsdk.library.wrapper_account.TuringVerifyCallback
import gsdk.library.wrapper_account.VerifyService
import gsdk.library.wrapper_applog.AppLogDeviceInfo
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale

class TuringVerifyImpl : VerifyService {
    companion object {
        const val TAG = "BdTruingImpl"
        /**
         * Static and shared by every instance; showVerifyDialog only reads it.
         */
        var verifyDialogActivity: Activity? = null
    }

    override fun init(context: Context): Boolean {
        return true
    }

    override fun forceDisable(): Boolean {
        return false
    }

    override fun showVerifyDialog(
        challengeCode: Int,
        callback: VerifyService.VerifyResultCallback
    ) {
        val turingConfig = TuringConfigBuilder()
            .appId(ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.appId)
            .appName(AppInfoUtil.getAppName(ModuleManager.getService(IMainInternalService::class.java)!!.appContext))
            .appVersion(
                "${
                    AppInfoUtil.getAppVersionCode(
                        ModuleManager.getService(IMainInternalService::class.java)!!.appContext
                    )
                }"
            )
            .language(Locale.getDefault().language)
            .channel(ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.channel)
            .deviceId(AppLogDeviceInfo.getDeviceId())
            .installId(AppLogDeviceInfo.getInstallId())
            .regionType(
                toRegionType(
                    ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.serverRegion
                ).also { Timber.tag(TAG).d("showSharkProcessingDialog -> regionType: $it") }
            )
            .build(ModuleManager.getService(IMainInternalService::class.java)!!.appContext)
        // Initialises the TuringSdk singleton with the freshly built config on every call, then
        // sets the challenge code on the returned object's config.
        val turing = TuringSdk.getInstance().init(turingConfig)
        turing.config.setChallengeCode(challengeCode)
        verifyDialogActivity?.let {
            turing.showVerifyDialog(it, 2, VerifyDialogCallback(callback))
        }
    }

    private fun toRegionType(serverRegion: Int): TuringRegionType {
        // Unknown regions fall back to Singapore; for example, a serverRegion of 30 maps to
        // REGION_SINGAPOER, the same as 10.
        return when (serverRegion) {
            // 0:国内, 10:新加坡, 20:美国
            0 -> TuringRegionType.REGION_CHINA
            10 -> TuringRegionType.REGION_SINGAPOER
            20 -> TuringRegionType.REGION_USA_EAST
            else -> TuringRegionType.REGION_SINGAPOER
        }
    }

    class VerifyDialogCallback(private val callback: VerifyService.VerifyResultCallback) :
        TuringVerifyCallback {
        override fun onFail(code: Int, obj: JSONObject?) {
            Timber.tag(TAG).d("showVerifyDialog -> onFail -> code: $code")
            // The code and JSON payload are dropped here, so the caller only learns whether
            // verification passed or failed.
            callback.onFail()
        }

        override fun onSuccess(code: Int, obj: JSONObject?) {
            Timber.tag(TAG).d("showVerifyDialog -> onSuccess -> code: $code")
            callback.onSuccess()
        }

    }
}
