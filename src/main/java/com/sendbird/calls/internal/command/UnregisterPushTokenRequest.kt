/*
 * Issues DELETE /v1/push_tokens for one token, which is sent in the JSON body as push_token rather
 * than in the path; the session token is required.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UnregisterPushTokenRequest(private val pushToken: String) : ApiRequest {
    override val url: String
        get() = "/v1/push_tokens"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.DELETE
    override val payload: String
        get() = CommandFactory.gson.toJson(JsonObject().apply { addProperty("push_token", pushToken) })
    override val isSessionTokenRequired: Boolean
        get() = true
}
