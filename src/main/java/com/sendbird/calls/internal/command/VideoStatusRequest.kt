/*
 * Sends a COMM command of type VIDEO carrying call_id and is_enabled, telling whether local video
 * is on.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class VideoStatusRequest(private val callId: String, private val isEnabled: Boolean) :
    CallRequest(Constants.COMM, Constants.TYPE_VIDEO) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("is_enabled", isEnabled)
        }
}
