package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

/**
 * A call command sent as the envelope {"cmd", "type", "request_id", "payload": dataObject}: over
 * the WebSocket when it is connected, else POSTed with the same body to the REST command path.
 */
internal abstract class CallRequest(private val cmd: String, private val type: String) : WebSocketRequest, ApiRequest {
    override val requestId: String = UUID.randomUUID().toString()

    /**
     * True for requests whose reply (type + "_ack") is awaited.
     */
    open val isAckRequired: Boolean
        get() = false

    abstract val dataObject: JsonObject

    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            addProperty("cmd", cmd)
            addProperty("type", type)
            addProperty("request_id", requestId)
            add("payload", dataObject)
        })

    override val url: String
        get() = "/v1/direct_calls/command"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean
        get() = true
}
