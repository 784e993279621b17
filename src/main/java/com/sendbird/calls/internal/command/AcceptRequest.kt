/*
 * Builds the callee's accept command, which carries the call id and the starting audio and video
 * constraints; because isAckRequired is true, the accept_ack reply is awaited.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AcceptRequest(
    private val callId: String,
    private val audioEnabled: Boolean,
    private val videoEnabled: Boolean,
) : CallRequest(Constants.CALL, Constants.TYPE_ACCEPT) {
    override val isAckRequired: Boolean
        get() = true

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            // The shared Gson serializes Constraints as a nested JSON object, not as a string.
            add("constraints", CommandFactory.gson.toJsonTree(Constraints(audioEnabled, videoEnabled)))
        }
}
