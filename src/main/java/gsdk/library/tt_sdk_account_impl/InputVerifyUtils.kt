package gsdk.library.tt_sdk_account_impl

object InputVerifyUtils {

    /**
     * True when the text is present and its length lies within min..max, both ends included.
     */
    @JvmStatic
    fun verifyStringLength(min: Int, max: Int, text: String?): Boolean {
        return text != null && text.length in min..max
    }
}
