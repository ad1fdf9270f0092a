/*
 * Maps an internal error code onto a GSDKError code: -1 gives -403001, 1 to 5 give -400001 to
 * -400005, 100 to 107 give -400006 to -400013, and anything else gives -409999.
 */
package gsdk.impl.main.DEFAULT

import com.bytedance.ttgame.base.GSDKError

object GsdkErrorFactory {

    fun createError(errorCode: Int, errorMsg: String?, additionalInfo: String): GSDKError {
        val code = when (errorCode) {
            -1 -> -403001
            100 -> -400006
            101 -> -400007
            102 -> -400008
            103 -> -400009
            104 -> -400010
            105 -> -400011
            106 -> -400012
            107 -> -400013
            1 -> -400001
            2 -> -400002
            3 -> -400003
            4 -> -400004
            5 -> -400005
            else -> -409999
        }
        // The raw errorCode is kept alongside the mapped one, and a null message becomes "failed"
        // in both message slots; for example, createError(103, null, info) yields code -400009
        // with message "failed".
        return GSDKError(code, errorMsg ?: "failed", errorCode, errorMsg ?: "failed", additionalInfo)
    }
}
