/*
 * On construction, stores a module logger in the companion so that ByteWebFragment can log.
 * logUtil stays null until an instance exists, or if no monitor service is registered. Sync
 * actions are logged and then passed straight to WebAidlManager.
 */
package com.bytedance.ttgame.module.webview

import android.content.Context
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.IModuleLogger
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.webview.api.IWebViewService
import gsdk.impl.webview.DEFAULT.WebAidlManager
import org.json.JSONObject

class WebViewService : IWebViewService {
    init {
        logUtil = ModuleManager.getService(ISdkMonitorLogService::class.java)?.newModuleLogger("gsdk_webview")
    }

    override fun handleWebSyncAction(context: Context, type: Int, action: String, params: JSONObject?) {
        logUtil?.d("WebViewService", "sync action $action type $type")
        WebAidlManager.getInstance().dispatchResult(action, params)
    }

    companion object {
        @JvmField
        var is_detached_process: Boolean = false
        @JvmField
        var logUtil: IModuleLogger? = null
    }
}
