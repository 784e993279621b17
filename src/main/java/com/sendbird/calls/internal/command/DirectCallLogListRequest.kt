/*
 * Builds a GET whose query string carries the paging and filter values; each optional value is
 * added only when it is set.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.util.toQueryString

/**
 * One page of the user's call logs, newest first; token is the previous page's next token.
 */
internal class DirectCallLogListRequest(
    private val userId: String,
    private val myRole: DirectCallUserRole?,
    private val endResults: List<DirectCallEndResult>?,
    private val limit: Int,
    private val token: String?,
) : ApiRequest {
    override val url: String
        get() = "/v1/direct_calls/logs"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.GET
    /**
     * For example, userId "u1", limit 20 and everything else null give only user_id and limit.
     * Setting endResults to [NO_ANSWER, DECLINED] adds end_results with the value
     * NO_ANSWER,DECLINED, from the enums' toString, before toQueryString encodes the map.
     * Parameter order follows HashMap iteration, so it is not fixed.
     */
    override val payload: String
        get() = HashMap<String, String>().apply {
            put("user_id", userId)
            put("limit", limit.toString())
            token?.let { put("token", it) }
            myRole?.let { put("my_role", it.toString()) }
            endResults?.let { put("end_results", it.joinToString(",")) }
        }.toQueryString()
    override val isSessionTokenRequired: Boolean
        get() = true
}
