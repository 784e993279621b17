/*
 * Outgoing cancel request for the given callId, which reports its end result as CANCELED.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class CancelRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_CANCEL, callId) {
    override val endResult: DirectCallEndResult get() {
        return DirectCallEndResult.CANCELED
    }
}
