/*
 * Fragment that builds its WebView in code, with JavaScript on and a plain WebViewClient, so links
 * open inside it. newInstance copies the extras into a new Bundle used as the arguments. webView
 * can be read from outside, but it is null before onCreateView and after onDestroyView.
 */
package com.bytedance.ttgame.module.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * Shows the page named by the "url" argument in a WebView.
 */
class ByteWebFragment : Fragment() {
    var webView: WebView? = null
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebView(requireContext())
        view.settings.javaScriptEnabled = true
        view.webViewClient = WebViewClient()
        // Without a "url" argument the WebView stays blank.
        arguments?.getString("url")?.let { view.loadUrl(it) }
        webView = view
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        WebViewService.logUtil?.d("ByteWebFragment", "onActivityResult $requestCode $resultCode")
    }

    override fun onDestroyView() {
        // destroy releases the WebView's resources, and clearing the field keeps callers from
        // using a destroyed view.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(extras: Bundle?): ByteWebFragment =
            ByteWebFragment().apply { arguments = extras?.let { Bundle(it) } }
    }
}
