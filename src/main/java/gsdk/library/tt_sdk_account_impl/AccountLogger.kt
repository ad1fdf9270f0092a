package gsdk.library.tt_sdk_account_impl

import timber.log.Timber

/** The account module's log, over Timber; messages may carry String.format arguments. */
object AccountLogger {
    @JvmStatic
    fun d(tag: String, msg: String, vararg args: Any?) = Timber.tag(tag).d(msg, *args)

    @JvmStatic
    fun w(tag: String, msg: String, vararg args: Any?) = Timber.tag(tag).w(msg, *args)

    @JvmStatic
    fun e(tag: String, msg: String, vararg args: Any?) = Timber.tag(tag).e(msg, *args)
}

typealias LOG = AccountLogger
