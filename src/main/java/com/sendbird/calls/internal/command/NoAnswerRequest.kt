/*
 * Ends an unanswered call under CALL no_answer; the base class sends the call id and awaits
 * no_answer_ack.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class NoAnswerRequest(callId: String) : BaseEndRequest(Constants.CALL, Constants.TYPE_NO_ANSWER, callId) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.NO_ANSWER
}
