package gsdk.library.tt_sdk_account_impl

/** Permission lists for the sign-in SDKs. */
object PermissionUtils {
    @JvmStatic
    fun withList(permissions: Array<String>): List<String> = permissions.toList()
}
