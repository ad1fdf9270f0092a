/*
 * Holds two fixed sets of log-service endpoints, one per region, and picks between them at read
 * time. Reading hosts applies the region check, while usHosts and sgHosts each give one set
 * regardless of region.
 */
package gsdk.impl.core.DEFAULT

import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import gsdk.library.wrapper_applog.AppLogUrlConfig

object ServerUrls {
    /**
     * This is a custom getter, so the region check runs on every read and nothing is cached. If
     * isAmerica changes, the next read returns the other set.
     */
    val hosts
        get() = if (I18nUtils.isAmerica()) usHosts else sgHosts

    val usHosts: AppLogUrlConfig = AppLogUrlConfig(
        arrayOf("https://log-va.sdklog.example/service/2/app_log/"),
        arrayOf("https://rtlog-va.sdklog.example/service/2/app_log/"),
        arrayOf(
            "https://log-va.sdklog.example/service/2/device_register/",
            "https://log-va.sdklog.example/service/2/device_register/"
        ),
        "https://ichannel-va.sdklog.example/service/2/app_alert_check/",
        "https://log-va.sdklog.example/service/2/log_settings/",
        arrayOf("https://log-va.sdklog.example/service/2/app_log/"),
        "https://log-va.sdklog.example/service/2/log_settings/",
        "https://vaali-dpprofile.intl-sdk.example"
    )

    /**
     * Unlike usHosts, the first and sixth arguments each list two app_log endpoints, so this set
     * carries a second host for those entries.
     */
    val sgHosts: AppLogUrlConfig = AppLogUrlConfig(
        arrayOf(
            "https://log-sg.sdklog.example/service/2/app_log/",
            "https://log15.intl-sdk.example/service/2/app_log/"
        ),
        arrayOf("https://rtlog-sg.sdklog.example/service/2/app_log/"),
        arrayOf(
            "https://log-sg.sdklog.example/service/2/device_register/",
            "https://log-sg.sdklog.example/service/2/device_register/"
        ),
        "https://ichannel-sg.sdklog.example/service/2/app_alert_check/",
        "https://log-sg.sdklog.example/service/2/log_settings/",
        arrayOf(
            "https://log-sg.sdklog.example/service/2/app_log/",
            "https://log15.intl-sdk.example/service/2/app_log/"
        ),
        "https://log-sg.sdklog.example/service/2/log_settings/",
        "https://sgali-dpprofile.intl-sdk.example"
    )

}
