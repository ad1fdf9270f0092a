/*
 * Decides whether a crash should be treated as handled, returning true on a match. handle first
 * checks two built-in cases: a finalizer watchdog timeout, and a Toast bad token on API 24 or 25.
 * It then walks the provider's rules in order, where each field set in a rule must match without
 * regard to case. The first rule that fully matches is passed to onRuleHit and ends the search.
 */
package gsdk.impl.main.DEFAULT

import android.os.Build
import android.text.TextUtils
import android.view.WindowManager
import java.util.concurrent.TimeoutException

class UnityExceptionPlugin(private val configFetcher: CrashConfigProvider?, private val processName: String) : CrashPlugin() {
    override val pluginName: String
        get() = "UnityExceptionPlugin"
    override val isEnabled: Boolean
        get() = true

    override fun handle(thread: Thread?, e: Throwable?): Boolean {
        if (configFetcher == null) {
            return false
        }
        // An Error with a cause is unwrapped one level. Rule checks on message, class and stack use
        // this unwrapped throwable, but the built-in cases below still see the original e.
        var causeException = e
        if (causeException is Error) {
            causeException = causeException.cause ?: causeException
        }
        // Built-in cases run before the rules and do not read them, so they apply even when no
        // rules are configured.
        if (hitDefaultPlugin(thread, e)) {
            return true
        }
        val rules = configFetcher.rules
        if (rules == null || rules.isEmpty()) {
            return false
        }

        val appVersion = configFetcher.appVersion
        val appVersionCode = configFetcher.appVersionCode
        val sdk = Build.VERSION.SDK_INT
        // thread is asserted non-null here, so a null thread with a non-empty rule list throws
        // instead of returning false.
        val threadName = thread!!.name

        /*
         * check rules.
         */
        for (rule in rules) {
            // Each field filters only when set; an empty string, or zero or less for numbers, lets
            // any value pass. For example, a rule with only sdkVersion 25 matches every crash on
            // API 25.
            if (!TextUtils.isEmpty(rule.appVersion)) {
                if (!rule.appVersion.equals(appVersion, ignoreCase = true)) {
                    continue
                }
            }
            if (rule.appVersionCode > 0) {
                if (rule.appVersionCode != appVersionCode) {
                    continue
                }
            }
            if (rule.sdkVersion > 0) {
                if (sdk != rule.sdkVersion) {
                    continue
                }
            }
            if (!TextUtils.isEmpty(rule.threadName)) {
                if (!rule.threadName.equals(threadName, ignoreCase = true)) {
                    continue
                }
            }
            if (!TextUtils.isEmpty(rule.processName)) {
                if (!rule.processName.equals(processName, ignoreCase = true)) {
                    continue
                }
            }
            if (!TextUtils.isEmpty(rule.exceptionMessage)) {
                // A null message on the unwrapped throwable never equals a non-empty rule message,
                // so such a rule is skipped.
                if (!rule.exceptionMessage.equals(causeException!!.message, ignoreCase = true)) {
                    continue
                }
            }
            if (!TextUtils.isEmpty(rule.exceptionClass)) {
                if (!rule.exceptionClass.equals(causeException!!.javaClass.name, ignoreCase = true)) {
                    continue
                }
            }

            //check rules stack is empty or not.
            if (!TextUtils.isEmpty(rule.className) || !TextUtils.isEmpty(rule.methodName)) {
                //check stack element.
                if (TextUtils.isEmpty(rule.className) || TextUtils.isEmpty(rule.methodName)) {
                    // This is logged when only one of className and methodName is set; matching
                    // still goes on using the one that is set.
                    DebugLog.log(pluginName, rule.className+"."+rule.methodName + " does not match.")
                }
                // A frame matches when each set field among className and methodName equals it,
                // and one such frame anywhere in the trace is enough.
                var isMatch = false
                //check stack info.
                for (element in causeException!!.stackTrace) {
                    if (!TextUtils.isEmpty(rule.className)) {
                        if (!rule.className.equals(element.className, ignoreCase = true)) {
                            continue
                        }
                    }
                    if (!TextUtils.isEmpty(rule.methodName)) {
                        if (!rule.methodName.equals(element.methodName, ignoreCase = true)) {
                            continue
                        }
                    }
                    isMatch = true
                    break
                }
                if (!isMatch) {
                    continue
                }
            }

            //matched, then hit rules.
            DebugLog.log(pluginName, "Hit crash,$rule")
            // Only the first matching rule in list order is reported; later rules are not checked.
            configFetcher.onRuleHit(rule)
            return true
        }
        return false
    }

    /**
     * This checks the original throwable, not the unwrapped cause, so an Error that wraps these
     * exceptions does not hit here.
     */
    private fun hitDefaultPlugin(thread: Thread?, e: Throwable?): Boolean {
        if (thread == null || e == null) {
            return false
        }
        try {
            //check if Lite timeout.
            if (thread.name == "FinalizerWatchdogDaemon" && e is TimeoutException) {
                DebugLog.log(pluginName, "Hit LiteTimeout case, fix it")
                return true
            }

            //bad token.
            if (e is WindowManager.BadTokenException) {
                val sdk = Build.VERSION.SDK_INT
                // The stack is searched only on API 24 and 25, for a frame from Toast's TN class
                // in handleShow.
                if (sdk == 24 || sdk == 25) {
                    for (element in e.stackTrace) {
                        if (element == null) {
                            continue
                        }
                        if ("android.widget.Toast\$TN" == element.className) {
                            if ("handleShow" == element.methodName) {
                                DebugLog.log(pluginName, "Hit ToastBadToken case ,fix it.")
                                return true
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Any throwable raised during the checks is logged and treated as no hit.
            DebugLog.log(pluginName, "hitDefaultPlugin failed, $t")
        }
        return false
    }

    /**
     * Supplies the rules and app version data that handle reads on every call, and receives the
     * rule that matched.
     */
    interface CrashConfigProvider {
        val rules: List<CrashRule>?
        fun onRuleHit(rule: CrashRule)
        val appVersion: String
        val appVersionCode: Int
    }

    init {
        // A null provider is rejected at construction with IllegalArgumentException.
        if (configFetcher == null) {
            throw IllegalArgumentException("mConfigFetcher can not be null.")
        }
    }
}
