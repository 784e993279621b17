/*
 * Gson fills this accept_ack reply; request_id matches it to its AcceptRequest, and callId stays
 * empty if absent.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AcceptResponse : WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    override val requestId: String? = null

    @SerializedName("call_id")
    val callId: String = ""
}
