package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * {"error": true, "code", "message", "request_id"} from the server, or made locally when a request
 * could not be sent.
 */
internal class ErrorResponse(
    @SerializedName("request_id")
    override val requestId: String = "",
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("message")
    val message: String? = null,
) : WebSocketResponse
