/*
 * Holds the SDK config and the current login state (way, type and in-progress flag) for other
 * modules to read and set. Each state field is volatile, so a write on one thread is seen by
 * readers on others. Each field is set separately, with no lock covering more than one of them.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.main.internal.IGameSdkConfigService

class GameSdkConfigService(private val config: SdkConfig) : IGameSdkConfigService {
    @Volatile
    private var loginWay: String? = null
    @Volatile
    private var loginType: String? = null
    @Volatile
    private var logining = false

    override fun getSdkConfig(): SdkConfig = config

    override fun getSdkVersion(): String = SDK_VERSION

    override fun getLoginWay(): String? = loginWay

    override fun setLoginWay(loginWay: String?) {
        this.loginWay = loginWay
    }

    override fun getLoginType(): String? = loginType

    override fun setLoginType(loginType: String?) {
        this.loginType = loginType
    }

    override fun isLogining(): Boolean = logining

    override fun setIsLogining(logining: Boolean) {
        this.logining = logining
    }

    /** 1 when the game shows the SDK's own login UI, 0 when it logs in without UI. */
    override fun getUiFlag(): Int = if ("home" == loginType) 1 else 0

    companion object {
        const val SDK_VERSION = "3.8.0.0"
    }
}
