/*
 * Builds the caller's dial command with the callee, the video flag, the starting constraints and
 * optional custom items; its dial_ack reply, DialResponse, gives the new call's id.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class DialRequest(
    private val calleeId: String,
    private val isVideoCall: Boolean,
    private val audioEnabled: Boolean,
    private val videoEnabled: Boolean,
    private val customItems: Map<String, String>?,
) : CallRequest(Constants.CALL, Constants.TYPE_DIAL) {
    override val isAckRequired: Boolean
        get() = true

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("callee_id", calleeId)
            addProperty("is_video_call", isVideoCall)
            add("constraints", CommandFactory.gson.toJsonTree(Constraints(audioEnabled, videoEnabled)))
            // The key is left out entirely when customItems is null, instead of being sent as JSON
            // null.
            customItems?.let { add("custom_items", CommandFactory.gson.toJsonTree(it)) }
        }
}
