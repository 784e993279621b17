package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The server's greeting frame ({"type": "login"}) on a new WebSocket; it is dropped.
 */
internal class LoginPushCommand : PushCommand {
    @SerializedName("message_id")
    override val messageId: String = ""
}
