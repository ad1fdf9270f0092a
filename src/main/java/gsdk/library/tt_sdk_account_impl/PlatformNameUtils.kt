package gsdk.library.tt_sdk_account_impl

/** Login way names by user type; the names come from UserTypeMapper. */
object PlatformNameUtils {
    @JvmStatic
    fun getPlatformNameByUserType(userType: Int): String = UserTypeMapper.getPlatformNameByUserType(userType)
}

typealias PlatformNameUtil = PlatformNameUtils
