/*
 * Maps the cancel acknowledgment reply to the CANCELED end result for the call.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class CancelResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_CANCEL_ACK) {
    override val endResult: DirectCallEndResult get() {
        return DirectCallEndResult.CANCELED
    }
}
