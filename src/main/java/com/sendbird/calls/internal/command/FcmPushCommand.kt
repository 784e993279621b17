package com.sendbird.calls.internal.command

/**
 * A push that arrived through FCM data instead of the WebSocket. It keeps the inner push's
 * message id, so the same push coming both ways is handled once.
 */
internal class FcmPushCommand(val command: PushCommand) : PushCommand {
    override val messageId: String
        get() = command.messageId
}
