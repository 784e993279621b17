/*
 * Outgoing signaling message that sends one local candidate for a call and asks for no
 * acknowledgment. Its data is the call ID plus the candidate's own JSON form.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CandidateRequest(private val callId: String,
                                private val candidate: Candidate) :
    CallRequest(Constants.SGNL, Constants.TYPE_CANDIDATE) {
    override val isAckRequired: Boolean get() {
        return false
    }

    /**
     * The getter builds a new object on each read, so the candidate is serialized again every
     * time.
     */
    override val dataObject: JsonObject get() {
        return JsonObject().apply {
            addProperty("call_id", callId)
            add("candidate", candidate.toJson())
        }
    }
}
