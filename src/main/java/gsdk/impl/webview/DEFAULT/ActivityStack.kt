/*
 * Keeps one process-wide stack of open web activities, shared through getInstance, so
 * ByteWebActivity can push itself in onCreate, pop itself in onDestroy and tell from the size when
 * the last one is gone to fire exitCallback.
 */
package gsdk.impl.webview.DEFAULT

import android.app.Activity
import com.bytedance.ttgame.module.webview.api.IExitWebViewCallback
import java.util.Stack

class ActivityStack private constructor() {
    companion object {
        private val instanceLazy by lazy { ActivityStack() }
        /**
         * Shared exit hook. ByteWebActivity calls it once the stack empties outside a recreation
         * and then sets it back to null.
         */
        var exitCallback: IExitWebViewCallback? = null
        fun getInstance(): ActivityStack = instanceLazy
    }
    private val activityStack = Stack<Activity>()

    fun push(activity: Activity) {
        activityStack.add(activity)
    }
    fun pop(activity: Activity) {
        // Entries that are not finishing stay in the stack, unless they are recreated for a
        // configuration change: the new instance pushes itself.
        if (activityStack.contains(activity)) {
            if (activity.isFinishing || activity.isChangingConfigurations) {
                activityStack.remove(activity)
            }
        }
    }
    fun getSize(): Int {
        return activityStack.size
    }
    fun finishActivity(activity: Activity) {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
    fun finishAll() {
        // Entries are not removed here. Each finished activity leaves the stack when its own
        // onDestroy calls pop.
        for (activity in activityStack) {
            if (activity != null && !activity.isFinishing) {
                activity.finish()
            }
        }
    }
}
