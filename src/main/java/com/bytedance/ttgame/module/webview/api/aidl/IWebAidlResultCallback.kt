/*
 * Receives either a result or a GSDKError for the action with that ID.
 */
package com.bytedance.ttgame.module.webview.api.aidl

import com.bytedance.ttgame.base.GSDKError

interface IWebAidlResultCallback {
    fun onResult(actionID: String?, result: Any?)
    fun onError(actionID: String?, error: GSDKError?)
}
