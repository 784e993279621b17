/*
 * The no_answer_ack reply, carrying the stored call log with NO_ANSWER as its result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class NoAnswerResponse : BaseEndResponse(Constants.CALL, Constants.TYPE_NO_ANSWER_ACK) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.NO_ANSWER
}
