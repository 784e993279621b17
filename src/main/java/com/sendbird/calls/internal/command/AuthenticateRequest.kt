package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Signs the user in; the reply carries the user and the session token for later requests.
 */
internal class AuthenticateRequest(private val userId: String, private val accessToken: String?) : ApiRequest {
    override val url: String
        get() = "/v1/authenticate"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply {
            addProperty("user_id", userId)
            accessToken?.let { addProperty("access_token", it) }
        })
    override val isSessionTokenRequired: Boolean
        get() = false
}
