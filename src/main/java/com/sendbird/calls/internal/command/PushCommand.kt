package com.sendbird.calls.internal.command

/**
 * A server-initiated command; messageId is used to drop duplicates.
 */
internal interface PushCommand : Command {
    val messageId: String
}
