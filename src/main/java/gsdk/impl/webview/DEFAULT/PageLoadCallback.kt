/*
 * Single-method callback, usable as a lambda, receiving a loaded page's WebView and URL.
 */
package gsdk.impl.webview.DEFAULT

import android.webkit.WebView

fun interface PageLoadCallback {
    fun onPageLoaded(webView: WebView, url: String?)
}
