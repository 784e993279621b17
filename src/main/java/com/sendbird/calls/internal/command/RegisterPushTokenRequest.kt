package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Registers the current user's FCM token; with unique, the user's other tokens are removed.
 */
internal class RegisterPushTokenRequest(private val pushToken: String, private val unique: Boolean) : ApiRequest {
    override val url: String
        get() = "/v1/push_tokens"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            addProperty("push_token", pushToken)
            addProperty("unique", unique)
        })
    override val isSessionTokenRequired: Boolean
        get() = true
}
