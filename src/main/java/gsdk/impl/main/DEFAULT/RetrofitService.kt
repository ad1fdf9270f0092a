/*
 * Builds Retrofit instances for any base URL on one shared OkHttp client, each given a lambda that
 * supplies the device id, app id, channel and SDK version.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.retrofit2.Retrofit
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import gsdk.library.wrapper_applog.AppLogDeviceInfo
import gsdk.library.wrapper_net.CookieInterceptor
import gsdk.library.wrapper_net.HostResolver
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class RetrofitService(private val configService: IGameSdkConfigService) : IRetrofitService {
    /**
     * One client per service, so every Retrofit made here shares its connection pool, 15-second
     * timeouts, DNS resolver and cookie interceptor.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .dns(HostResolver.getInstance())
        .addInterceptor(CookieInterceptor())
        .build()

    override fun createNewRetrofit(baseUrl: String): Retrofit = Retrofit(baseUrl, client) {
        // The map is built each time the lambda runs, so it carries the device id and config
        // current at that moment.
        mapOf(
            "device_id" to AppLogDeviceInfo.getDeviceId(),
            "app_id" to configService.sdkConfig.appId,
            "channel" to configService.sdkConfig.channel,
            "sdk_version" to configService.sdkVersion
        )
    }
}
