/*
 * A crash handler with a name for logs and an enable switch.
 */
package gsdk.impl.main.DEFAULT

abstract class CrashPlugin : CrashHandler {
    abstract val pluginName: String
    abstract val isEnabled: Boolean
}
