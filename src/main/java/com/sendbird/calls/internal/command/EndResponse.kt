/*
 * The end_ack reply to EndRequest, tagged COMPLETED and carrying the stored call log.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_END_ACK) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.COMPLETED
}
