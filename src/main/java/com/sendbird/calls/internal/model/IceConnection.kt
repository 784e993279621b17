/*
 * Describes the local side of the chosen candidate pair; toJson serializes it with the shared Gson
 * under the snake_case keys.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The local end of the selected ICE candidate pair.
 */
internal class IceConnection(
    @SerializedName("candidate_type")
    val candidateType: String,
    @SerializedName("relay_protocol")
    val relayProtocol: String,
    @SerializedName("ip")
    val ip: String,
    @SerializedName("port")
    val port: Int,
    @SerializedName("protocol")
    val protocol: String,
) {
    /**
     * The tree form lets a caller nest this object inside a larger payload without reparsing a
     * string.
     */
    fun toJson(): JsonObject = CommandFactory.gson.toJsonTree(this).asJsonObject
}
