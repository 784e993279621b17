/*
 * Acknowledgement of type TIMEOUT_ACK; it reports the end result as TIMED_OUT.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class TimeoutResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_TIMEOUT_ACK) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT
}
