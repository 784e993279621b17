/*
 * The peer's decline push; the base class supplies the call log, and this class reports it as
 * DECLINED.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class DeclinePushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_DECLINE) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.DECLINED
}
