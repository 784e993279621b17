/*
 * Incoming signaling push that carries one candidate for a call. Gson fills candidate and
 * sequence_number from the JSON. Sequential ordering is keyed by the call ID.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CandidatePushCommand : CallPushCommand(Constants.SGNL, Constants.TYPE_CANDIDATE), Sequential {
    @SerializedName("candidate")
    internal var candidate: Candidate? = null
        private set

    @SerializedName("sequence_number")
    override val sequenceNumber = -1

    /**
     * Pushes that share a callId share one identifier, so they are grouped as one sequence.
     */
    override val identifier: String
        get() = callId
}
