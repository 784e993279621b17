package com.sendbird.calls.internal.command

/**
 * A request sent as one WebSocket text frame; its reply is matched by requestId.
 */
internal interface WebSocketRequest : Request {
    val payload: String
    val requestId: String
}
