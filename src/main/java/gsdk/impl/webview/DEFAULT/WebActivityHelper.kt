package gsdk.impl.webview.DEFAULT

import android.app.Activity
import android.view.View
import com.bytedance.ttgame.module.webview.WebViewService

/**
 * Watches the keyboard of a web activity. When it hides, the full-screen layout flags are set
 * again, since the keyboard may have cleared them.
 */
object WebActivityHelper {
    @JvmStatic
    fun setup(activity: Activity) {
        val watcher = SoftKeyboardWatcher()
        val decorView = activity.window.decorView
        watcher.attach(decorView, activity.resources.configuration.orientation, object : KeyboardVisibilityListener {
            override fun onKeyboardShown() {
                WebViewService.logUtil?.d("WebActivityHelper", "keyboard shown")
            }

            override fun onKeyboardHidden() {
                decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        })
    }
}
