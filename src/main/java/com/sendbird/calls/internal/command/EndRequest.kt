/*
 * Hangs up with COMPLETED as the end result; the base class sends the call id and awaits end_ack.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_END, callId) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.COMPLETED
}
