package com.bytedance.ttgame.module.webview.api

import android.content.Context
import com.bytedance.ttgame.framework.module.spi.IModuleApi
import org.json.JSONObject

interface IWebViewService : IModuleApi {
    /**
     * Runs a sync action between the web pages and the game. The result goes to the callbacks
     * registered with WebAidlManager.
     */
    fun handleWebSyncAction(context: Context, type: Int, action: String, params: JSONObject?)
}
