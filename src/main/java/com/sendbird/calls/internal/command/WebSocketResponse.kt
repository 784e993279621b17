package com.sendbird.calls.internal.command

/**
 * A reply that names the request it answers.
 */
internal interface WebSocketResponse : Response {
    val requestId: String?
}
