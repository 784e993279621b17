/*
 * Issues DELETE /v1/push_tokens/all with an empty JSON object as body; the session token is
 * required.
 */
package com.sendbird.calls.internal.command

internal class UnregisterAllPushTokensRequest : ApiRequest {
    override val url: String
        get() = "/v1/push_tokens/all"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.DELETE
    override val payload: String
        get() = "{}"
    override val isSessionTokenRequired: Boolean
        get() = true
}
