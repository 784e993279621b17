/*
 * The alive_ack reply carries only request_id, which matches it to its AliveRequest.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AliveResponse : WebSocketResponse {
    @SerializedName("request_id")
    override val requestId: String? = null
}
