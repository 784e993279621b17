/*
 * Sends an end of type UNKNOWN_END for callId; its end result is UNKNOWN.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class UnknownEndRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_UNKNOWN_END, callId) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
