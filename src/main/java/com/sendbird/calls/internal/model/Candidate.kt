package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * An ICE candidate as sent to and received from the other party.
 */
internal class Candidate(
    @SerializedName("sdp")
    val sdp: String,
    @SerializedName("sdp_mline_index")
    val sdpMLineIndex: Int,
    @SerializedName("sdp_mid")
    val sdpMid: String?,
) {
    fun toJson(): JsonObject = CommandFactory.gson.toJsonTree(this).asJsonObject
}
