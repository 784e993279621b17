/*
 * Gson fills this dial_ack reply; request_id matches it to its DialRequest, and any field the
 * server omits keeps its empty, false or null default.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The dial ack: the new call's id, both users and the caller's TURN credential.
 */
internal class DialResponse : WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    override val requestId: String? = null

    /**
     * DialRequest sends no call id, so the new call's id comes from this field.
     */
    @SerializedName("call_id")
    val callId: String = ""

    @SerializedName("is_video_call")
    val isVideoCall: Boolean = false

    @SerializedName("caller")
    val caller: DirectCallUser? = null

    @SerializedName("callee")
    val callee: DirectCallUser? = null

    @SerializedName("turn_credential")
    val turnCredential: TurnCredential? = null
}
