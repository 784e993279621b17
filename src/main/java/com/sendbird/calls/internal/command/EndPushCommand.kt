/*
 * The peer's end push, reported with the COMPLETED end result and the base class's call log.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class EndPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_END) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.COMPLETED
}
