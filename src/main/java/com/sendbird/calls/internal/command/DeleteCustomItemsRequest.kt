package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Deletes the given custom items of a call; without "keys" in the body, all of them.
 */
internal class DeleteCustomItemsRequest(private val callId: String, private val customItemKeys: Set<String>?) :
    ApiRequest {
    override val url: String
        get() = "/v1/direct_calls/$callId/custom_items"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.DELETE
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            customItemKeys?.let { add("keys", CommandFactory.gson.toJsonTree(it)) }
        })
    override val isSessionTokenRequired: Boolean
        get() = true
}
