/*
 * Acknowledgement of type UNKNOWN_END_ACK; it reports the end result as UNKNOWN.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class UnknownEndResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_UNKNOWN_END_ACK) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
