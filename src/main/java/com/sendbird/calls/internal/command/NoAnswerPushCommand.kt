/*
 * A no_answer push that ends the call, mapped to the NO_ANSWER end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class NoAnswerPushCommand : BaseEndPushCommand(Constants.CALL, Constants.TYPE_NO_ANSWER) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.NO_ANSWER
}
