/*
 * Wraps a KeyboardLayoutListener. attach registers it on the root view's tree observer,
 * updateState re-baselines it when the state value changes, and detach drops the references.
 */
package gsdk.impl.webview.DEFAULT

import android.view.View
import android.view.ViewTreeObserver

class SoftKeyboardWatcher{
    private var viewTreeObserver: ViewTreeObserver? = null
    private var state: Int? = 0
    private var keyboardListener:KeyboardLayoutListener? = null
    fun attach(rootView: View?, state: Int?, listener: KeyboardVisibilityListener) {
        viewTreeObserver = rootView?.viewTreeObserver
        this.state = state
        keyboardListener = KeyboardLayoutListener(rootView, listener)
        viewTreeObserver?.addOnGlobalLayoutListener(keyboardListener)
    }
    fun updateState(state: Int?) {
        if (state != this.state) {
            // A zero base makes the listener take the next layout's height as the new baseline, so
            // a state change is not read as a keyboard event.
            keyboardListener?.setBaseHeight(0);
            this.state = state;
        }
    }

    fun detach(){
        keyboardListener?.release()
        keyboardListener = null
        viewTreeObserver = null
    }
}
