/*
 * A process-wide registry that forwards each sync action result to every registered callback, in
 * registration order.
 */
package gsdk.impl.webview.DEFAULT

import com.bytedance.ttgame.module.webview.api.aidl.IWebAidlResultCallback

/**
 * Hands the results of web sync actions to the registered callbacks.
 */
class WebAidlManager private constructor() {
    private val callbacks = mutableListOf<IWebAidlResultCallback>()

    fun register(callback: IWebAidlResultCallback) {
        synchronized(callbacks) { callbacks.add(callback) }
    }

    fun dispatchResult(actionID: String?, result: Any?) {
        // Callbacks are copied under the lock and called outside it, so a callback may register
        // another without a concurrent modification.
        synchronized(callbacks) { callbacks.toList() }.forEach { it.onResult(actionID, result) }
    }

    companion object {
        private val instanceLazy by lazy { WebAidlManager() }
        @JvmStatic
        fun getInstance(): WebAidlManager = instanceLazy
    }
}
