package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * A request that ends a call; its ack and the peer's push carry the server's call log.
 */
internal abstract class BaseEndRequest(cmd: String, type: String, private val callId: String) : CallRequest(cmd, type) {
    abstract val endResult: DirectCallEndResult

    override val isAckRequired: Boolean
        get() = true

    override val dataObject: JsonObject
        get() = JsonObject().apply { addProperty("call_id", callId) }
}
