/*
 * Outgoing end request for a call id, sent under the same CALL and TYPE_CONNECTION_LOST pair as
 * the push, with end result CONNECTION_LOST.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class ConnectionLostRequest : BaseEndRequest {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.CONNECTION_LOST

    constructor(callId: String) : super(Constants.CALL, Constants.TYPE_CONNECTION_LOST, callId)
}
