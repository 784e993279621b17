/*
 * The decline_ack reply, tagged DECLINED and carrying the call log the server stored.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class DeclineResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_DECLINE_ACK) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.DECLINED
}
