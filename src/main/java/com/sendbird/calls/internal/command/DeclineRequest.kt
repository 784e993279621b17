/*
 * Declines an incoming call; the base class sends the call id and awaits decline_ack.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class DeclineRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_DECLINE, callId) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.DECLINED
}
