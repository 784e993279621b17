/*
 * Call-end push of type TIMEOUT; it only fixes the end result as TIMED_OUT.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class TimeoutPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_TIMEOUT) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT
}
