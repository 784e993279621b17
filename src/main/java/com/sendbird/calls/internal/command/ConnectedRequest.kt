/*
 * Signalling request telling the server that the ICE connection for a call is established. It
 * carries the call id, the connection details and whether this was a reconnect.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.IceConnection
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class ConnectedRequest : CallRequest {
    private val callId: String
    private val iceConnection: IceConnection
    private val isReconnect: Boolean

    /**
     * Rebuilt on each access from the current fields; the connection is nested as its own JSON
     * object under "connection".
     */
    override val dataObject: JsonObject
        get() {
            val dataJsonObject = JsonObject()
            dataJsonObject.addProperty("call_id", callId)
            dataJsonObject.add("connection", iceConnection.toJson())
            dataJsonObject.addProperty("reconnect", isReconnect)
            return dataJsonObject
        }
    /**
     * Marked as not needing an acknowledgement, unlike requests that expect a matching _ACK
     * response.
     */
    override val isAckRequired: Boolean
        get() = false

    constructor(callId: String, iceConnection: IceConnection, isReconnect: Boolean) : super(
        Constants.SGNL, Constants.TYPE_CONNECTED
    ) {
        this.callId = callId
        this.iceConnection = iceConnection
        this.isReconnect = isReconnect
    }
}
