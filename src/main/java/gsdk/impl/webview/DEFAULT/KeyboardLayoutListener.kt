/*
 * Infers soft keyboard visibility from jumps in the window's visible height on each global layout.
 * Every height is compared with the previous one, and shown or hidden is reported to a
 * KeyboardVisibilityListener.
 */
package gsdk.impl.webview.DEFAULT

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.abs

class KeyboardLayoutListener(
    private var rootView:View?,
    private var listener:KeyboardVisibilityListener?
): ViewTreeObserver.OnGlobalLayoutListener{
    /**
     * Minimum height change, in pixels, that counts as the keyboard opening or closing.
     */
    private val threshold = 200
    private val visibleFrame = Rect()
    private var keyboardShown = false
    private var baseHeight = 0

    fun setBaseHeight(baseHeight:Int){
        this.baseHeight = baseHeight
    }
    override fun onGlobalLayout() {

        val rect = Rect()
        rootView?.getWindowVisibleDisplayFrame(rect)
        //do not want to miss the first callback
        if (visibleFrame.height() == 0 || visibleFrame.width() == 0) {
            // Only right and bottom are set, so with left and top at 0 the frame's height and
            // width equal the first frame's bottom and right.
            visibleFrame.right = rect.right
            visibleFrame.bottom = rect.bottom
        }
        val height = rect.height()
        //do not want to miss the first callback
        if (baseHeight == 0) {
            baseHeight = height
        }
        //keyboard isn't shown and the visible height matches the full frame -> just return
        if (!keyboardShown && (height == visibleFrame.height() || height == visibleFrame.width())) {
            return
        }
        // Example: base 1920 and new height 1100 differ by 820, which is at least 200, and base is
        // larger, so shown is reported. Going back to 1920 reports hidden. Smaller changes only
        // move the base.
        if (abs(baseHeight - height) >= threshold) {
            if (baseHeight > height) {
                keyboardShown = true
                listener?.onKeyboardShown()
            } else {
                keyboardShown = false
                listener?.onKeyboardHidden()
            }
        }
        baseHeight = height
    }

    fun release(){
        rootView = null
        listener = null
    }
}
