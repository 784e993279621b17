/*
 * Maps an incoming cancel push for a call to the CANCELED end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class CancelPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_CANCEL) {
    override val endResult: DirectCallEndResult get() {
        return DirectCallEndResult.CANCELED
    }
}
