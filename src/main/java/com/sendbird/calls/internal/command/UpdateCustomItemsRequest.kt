/*
 * Issues PUT /v1/direct_calls/{callId}/custom_items with the items nested under custom_items; the
 * session token is required.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Adds or replaces the given custom items of a call.
 */
internal class UpdateCustomItemsRequest(private val callId: String, private val customItems: Map<String, String>) :
    ApiRequest {
    override val url: String
        get() = "/v1/direct_calls/$callId/custom_items"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.PUT
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            // toJsonTree turns the map into a JSON object with one string property per key; an
            // empty map sends "custom_items": {}.
            add("custom_items", CommandFactory.gson.toJsonTree(customItems))
        })
    override val isSessionTokenRequired: Boolean
        get() = true
}
