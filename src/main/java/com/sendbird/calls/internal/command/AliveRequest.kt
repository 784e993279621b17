package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Sent every 10 s while a call rings or runs, so the server knows this side is still there.
 */
internal class AliveRequest(private val callId: String) : CallRequest(Constants.SGNL, Constants.TYPE_ALIVE) {
    override val dataObject: JsonObject
        get() = JsonObject().apply { addProperty("call_id", callId) }
}
