/*
 * Builds an authenticated GET request for missed call signals for a set of call ids, sent as a
 * single comma-joined "call_ids" query parameter.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.toQueryString

import java.util.HashMap

internal class CommandListRequest : ApiRequest {
    private val callIds: List<String>

    override val url: String
        get() = "/v1/direct_calls/missed_signal"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.GET
    override val payload: String
        get() = if (callIds.isNotEmpty()) {
            val map = HashMap<String, String>()
            val builder = StringBuilder()
            for (callId in callIds) {
                builder.append(callId)
                builder.append(",")
            }
            builder.deleteCharAt(builder.length-1)
            map["call_ids"] = builder.toString()
            map.toQueryString()
        } else ""
    override val isSessionTokenRequired: Boolean
        get() = true

    constructor(callIds: List<String>) {
        this.callIds = callIds
    }
}
