package gsdk.library.tt_sdk_account_impl

import com.bytedance.ttgame.base.BaseResponse

/** A failure made on this side, when the server gave no answer. */
class AccountErrorResponse : BaseResponse()
