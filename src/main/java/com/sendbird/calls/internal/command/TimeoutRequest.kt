package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Ends a call that did not connect in time; "reason" tells which step was missing.
 */
internal class TimeoutRequest(callId: String, private val reason: Reason) :
    BaseEndRequest(Constants.CALL, Constants.TYPE_TIMEOUT, callId) {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT

    override val dataObject: JsonObject
        get() = super.dataObject.apply { addProperty("reason", reason.name.lowercase()) }

    enum class Reason {
        OFFER_NOT_RECEIVED, WEBRTC_NOT_CONNECTED
    }
}
