/*
 * Signal that withdraws local ICE candidates from a call, carrying call_id and the candidates list
 * in its data object.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RemoveCandidatesRequest(private val callId: String, private val candidates: List<Candidate>) :
    CallRequest(Constants.SGNL, Constants.TYPE_REMOVE_CANDIDATE) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            // Each candidate becomes its own JSON object through Candidate.toJson, in list order;
            // an empty list still sends an empty array.
            add("candidates", JsonArray().apply { candidates.forEach { add(it.toJson()) } })
        }
}
