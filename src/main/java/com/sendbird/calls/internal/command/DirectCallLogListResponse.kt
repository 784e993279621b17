/*
 * One page of call logs; callLogs is empty, nextToken null and hasNext false when the server omits
 * them.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DirectCallLogListResponse : ApiResponse {
    @SerializedName("call_logs")
    val callLogs: List<DirectCallLog> = emptyList()

    @SerializedName("next")
    val nextToken: String? = null

    @SerializedName("has_next")
    private val hasNext: Boolean = false

    /**
     * While this returns true, pass nextToken as the next DirectCallLogListRequest's token.
     */
    fun hasNext(): Boolean = hasNext
}
