package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Tells the server the dial push reached this device. Over REST it is authorized by the dial
 * push's short-lived token instead of a session token.
 */
internal class DialReceivedRequest(
    private val callId: String,
    private val deliveryInfo: DeliveryInfo,
    private val token: String,
) : CallRequest(Constants.CALL, Constants.TYPE_DIAL_RCV) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            add("delivery_info", CommandFactory.gson.toJsonTree(deliveryInfo))
        }

    override val isSessionTokenRequired: Boolean
        get() = false
    override val shortLivedToken: String
        get() = token
}
