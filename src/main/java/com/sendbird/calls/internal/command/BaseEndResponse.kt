package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The ack of an end request, with the call log the server stored.
 */
@Suppress("UNUSED_PARAMETER")
internal abstract class BaseEndResponse(cmd: String, type: String) : WebSocketResponse, ApiResponse {
    abstract val endResult: DirectCallEndResult

    @SerializedName("request_id")
    override val requestId: String? = null

    @SerializedName("call_log")
    val endedCallLog: DirectCallLog? = null
}
