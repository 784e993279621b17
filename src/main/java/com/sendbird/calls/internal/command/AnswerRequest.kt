package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * The sdp is gzip-compressed and Base64-encoded; the server relays it to the other party.
 */
internal class AnswerRequest(private val callId: String, private val sdp: String) :
    CallRequest(Constants.SGNL, Constants.TYPE_ANSWER) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("sdp", sdp)
        }
}
