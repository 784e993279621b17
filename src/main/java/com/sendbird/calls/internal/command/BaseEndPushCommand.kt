package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The peer ended the call; the push carries the server's call log.
 */
internal abstract class BaseEndPushCommand(cmd: String, type: String) : CallPushCommand(cmd, type) {
    abstract val endResult: DirectCallEndResult

    @SerializedName("call_log")
    val endedCallLog: DirectCallLog? = null
}
