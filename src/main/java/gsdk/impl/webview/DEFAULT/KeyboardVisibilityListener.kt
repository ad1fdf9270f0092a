/*
 * Callbacks for the soft keyboard being shown or hidden.
 */
package gsdk.impl.webview.DEFAULT

interface KeyboardVisibilityListener {
    fun onKeyboardShown()
    fun onKeyboardHidden()
}
