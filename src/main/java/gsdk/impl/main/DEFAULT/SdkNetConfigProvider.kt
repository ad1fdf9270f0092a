package gsdk.impl.main.DEFAULT

import android.content.Context
import android.net.Uri
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import gsdk.library.wrapper_net.NetConfigProvider

/** The net layer's settings from the game's start: its app, and the hosts of its servers to preload. */
class SdkNetConfigProvider(private val context: Context, private val config: SdkConfig) : NetConfigProvider {
    override fun getContext(): Context = context

    override fun getAppId(): String? = config.appId

    override fun getAppVersion(): String = AppInfoUtil.getAppVersionName(context)

    override fun getPreloadHosts(): Array<String> = listOfNotNull(config.accountServerUrl, config.payServerUrl)
        .mapNotNull { Uri.parse(it).host }.distinct().toTypedArray()

    override fun getExcludedHosts(): Array<String> = emptyArray()
}
