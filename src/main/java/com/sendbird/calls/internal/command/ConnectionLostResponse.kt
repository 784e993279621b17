/*
 * Acknowledgement of a connection-lost request, matched in CommandFactory under
 * TYPE_CONNECTION_LOST_ACK; it also reports CONNECTION_LOST.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class ConnectionLostResponse : BaseEndResponse {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.CONNECTION_LOST

    constructor() : super(Constants.CALL, Constants.TYPE_CONNECTION_LOST_ACK)
}
