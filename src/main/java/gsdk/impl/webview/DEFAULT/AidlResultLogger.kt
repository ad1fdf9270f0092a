/*
 * Callback that only logs AIDL action outcomes under the gsdk_webview tag. ByteWebActivity
 * registers one with WebAidlManager when the last web activity closes in a webview process.
 */
package gsdk.impl.webview.DEFAULT

import com.bytedance.ttgame.base.GSDKError
import com.bytedance.ttgame.module.webview.api.aidl.IWebAidlResultCallback
import timber.log.Timber

internal class AidlResultLogger : IWebAidlResultCallback {
    override fun onResult(actionID: String?, result: Any?) {
        Timber.tag("gsdk_webview").d(actionID + "done:" + result.toString())
    }
    override fun onError(actionID: String?, error: GSDKError?) {
        Timber.tag("gsdk_webview").d(actionID + "error:" + error.toString())
    }
}
