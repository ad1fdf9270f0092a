/*
 * A fun interface, so a Kotlin lambda can serve as the exit callback.
 */
package com.bytedance.ttgame.module.webview.api

fun interface IExitWebViewCallback {
    fun onExit()
}
