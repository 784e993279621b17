package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * A push about one call. CommandFactory fills it with Gson from the payload, into which it has
 * copied the envelope's message_id.
 */
@Suppress("UNUSED_PARAMETER")
internal abstract class CallPushCommand(cmd: String, type: String) : PushCommand {
    @SerializedName("call_id")
    var callId: String = ""
        protected set

    @SerializedName("message_id")
    override val messageId: String = ""
}
