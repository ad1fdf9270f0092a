package com.bytedance.ttgame.module.bridge.base

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.cache.ICacheService

/**
 * Keeps the hosts whose pages may call the JS bridge. The list is the comma-separated setting
 * "gsdk_webview_bridge_whitelist".
 */
object BridgeService {
    private var whiteList: List<String>? = null

    @JvmStatic
    fun hasWhiteList(): Boolean = !whiteList.isNullOrEmpty()

    @JvmStatic
    fun getWhiteList(forceRefresh: Boolean): List<String> {
        if (forceRefresh || whiteList.isNullOrEmpty()) {
            whiteList = ModuleManager.getService(ICacheService::class.java)
                ?.optString("gsdk_webview_bridge_whitelist", "")
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        }
        return whiteList ?: emptyList()
    }
}
