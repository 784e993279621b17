/*
 * Call-end push of type UNKNOWN_END; it maps to the UNKNOWN end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class UnknownEndPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_UNKNOWN_END) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
