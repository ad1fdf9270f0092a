package gsdk.impl.main.DEFAULT

/**
 * One crash the SDK swallows. Unset fields (empty, or 0 for numbers) match anything.
 */
data class CrashRule(
    var appVersion: String? = null,
    var appVersionCode: Int = 0,
    var sdkVersion: Int = 0,
    var threadName: String? = null,
    var processName: String? = null,
    var exceptionMessage: String? = null,
    var exceptionClass: String? = null,
    var className: String? = null,
    var methodName: String? = null
)
