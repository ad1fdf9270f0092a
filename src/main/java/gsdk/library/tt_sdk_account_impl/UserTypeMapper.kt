package gsdk.library.tt_sdk_account_impl

/**
 * The user type numbers of the account server, one per login way. 2 phone, 17 email and
 * 100 account code are the server's own; the others are chosen here, once.
 */
object UserTypeMapper {
    const val VISITOR = 1
    const val PHONE = 2
    const val EMAIL = 17
    const val ACCOUNT_CODE = 100

    private val types = linkedMapOf(
        LoginPlatform.Facebook to 5,
        LoginPlatform.Google to 6,
        LoginPlatform.Twitter to 7,
        LoginPlatform.Line to 8,
        LoginPlatform.Kakao to 9,
        LoginPlatform.Vk to 10,
        LoginPlatform.Tiktok to 11,
        LoginPlatform.SuccessionCode to 12,
        LoginPlatform.PASSWORD to PHONE,
        LoginPlatform.Email to EMAIL
    )

    /** The user type of a platform, 0 for none. */
    @JvmStatic
    fun getUserType(platform: LoginPlatform?): Int = types[platform] ?: 0

    /** The platform of a user type; phone gives PASSWORD, visitor and account code give null. */
    @JvmStatic
    fun getPlatformByUserType(userType: Int): LoginPlatform? = types.entries.firstOrNull { it.value == userType }?.key

    /** The login way name of a user type: "visitor", "phone", "account_code" or the platform's name; "" for unknown. */
    @JvmStatic
    fun getPlatformNameByUserType(userType: Int): String = when (userType) {
        VISITOR -> "visitor"
        PHONE -> "phone"
        ACCOUNT_CODE -> "account_code"
        else -> getPlatformByUserType(userType)?.platformName ?: ""
    }
}
