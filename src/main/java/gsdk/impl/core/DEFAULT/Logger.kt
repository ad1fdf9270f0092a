/*
 * Sink for log text at five levels, verbose through error.
 */
package gsdk.impl.core.DEFAULT

interface Logger {
    fun verbose(content: String)

    fun debug(content: String)

    fun info(content: String)

    fun warn(content: String)

    fun error(content: String)
}
