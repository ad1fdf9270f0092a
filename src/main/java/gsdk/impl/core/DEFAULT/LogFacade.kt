/*
 * Joins each call's string arguments with the default ", " separator and passes them to one
 * swappable Logger, a LuffyLogger until setImpl replaces it.
 */
package gsdk.impl.core.DEFAULT

object LogFacade {
    private var impl: Logger = LuffyLogger()
    fun verbose(vararg args: String) {
        impl.verbose(args.joinToString())
    }

    fun debug(vararg args: String) {
        impl.debug(args.joinToString())
    }

    fun info(vararg args: String) {
        impl.info(args.joinToString())
    }

    fun error(vararg args: String) {
        impl.error(args.joinToString())
    }

    fun setImpl(impl: Logger) {
        this.impl = impl
    }
}
