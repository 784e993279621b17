/*
 * Gson fills this SGNL answer push, and sdp stays null when the payload has no sdp key.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The other party's compressed sdp.
 */
internal class AnswerPushCommand : CallPushCommand(Constants.SGNL, Constants.TYPE_ANSWER) {
    @SerializedName("sdp")
    val sdp: String? = null
}
