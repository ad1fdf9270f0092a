package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.sdk.module.core.internal.ServerErrorCodeMapping

/**
 * Maps passport error codes to the SDK's own codes for the email flows. Codes without a mapping
 * become -105999.
 */
object AccountErrorCodeMapper {
    // passport server codes
    private const val PASSPORT_EMAIL_REGISTERED = 1001
    private const val PASSPORT_WRONG_PASSWORD = 1009
    private const val PASSPORT_NO_ACCOUNT = 1011
    private const val PASSPORT_WRONG_CODE = 1202
    private const val PASSPORT_BAD_TICKET = 1205

    const val EMAIL_WRONG_CODE = -105062
    const val EMAIL_WRONG_PASSWORD = -105064
    const val EMAIL_NO_ACCOUNT = -105065
    const val EMAIL_REGISTERED = -105066
    const val EMAIL_BAD_TICKET = -105067

    /**
     * The passport network layer answers client-side failures (no connection, timeout, an
     * invalid certificate date -100030, ...) with codes from -100001 to -100099.
     */
    @JvmStatic
    fun isPassportNetError(code: Int): Boolean = code in -100099..-100001

    @JvmStatic
    fun getEmailLoginErrorGCode(code: Int): Int = when (code) {
        PASSPORT_WRONG_PASSWORD -> EMAIL_WRONG_PASSWORD
        PASSPORT_NO_ACCOUNT -> EMAIL_NO_ACCOUNT
        else -> common(code)
    }

    @JvmStatic
    fun getEmailCodeErrorGCode(code: Int): Int = when (code) {
        PASSPORT_EMAIL_REGISTERED -> EMAIL_REGISTERED
        PASSPORT_NO_ACCOUNT -> EMAIL_NO_ACCOUNT
        else -> common(code)
    }

    @JvmStatic
    fun getEmailRegisterAccountErrorGCode(code: Int): Int = when (code) {
        PASSPORT_WRONG_CODE -> EMAIL_WRONG_CODE
        PASSPORT_EMAIL_REGISTERED -> EMAIL_REGISTERED
        PASSPORT_NO_ACCOUNT -> EMAIL_NO_ACCOUNT
        PASSPORT_BAD_TICKET -> EMAIL_BAD_TICKET
        else -> common(code)
    }

    private fun common(code: Int): Int = if (isPassportNetError(code)) AccountResponseManager.CODE_NETWORK else ServerErrorCodeMapping.SERVER_ERROR
}
