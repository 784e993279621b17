/*
 * Posts call statistics to /v1/direct_calls/stats with the session token. The common block is
 * always sent, while audio and video blocks are added only when they are given.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Periodic call quality statistics; audio and video are left out when null.
 */
internal class StatsLogRequest(
    private val commonStats: JsonObject,
    private val audioStreamStats: JsonObject?,
    private val videoStreamStats: JsonObject?,
) : ApiRequest {
    override val url: String
        get() = "/v1/direct_calls/stats"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST
    /**
     * The outer object is built anew on each read, holding the same inner JsonObjects that were
     * passed to the constructor.
     */
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            add("common", commonStats)
            audioStreamStats?.let { add("audio", it) }
            videoStreamStats?.let { add("video", it) }
        })
    override val isSessionTokenRequired: Boolean
        get() = true
}
