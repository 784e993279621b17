package com.sendbird.calls.internal.command

/**
 * A request ApiClient can send over HTTP: the path below the base URL, the method and the payload
 * (a query string for GET, a JSON body otherwise).
 */
internal interface ApiRequest : Request {
    val url: String
    val method: HttpRequestMethod
    val payload: String
    val isSessionTokenRequired: Boolean
    val shortLivedToken: String?
        get() = null

    enum class HttpRequestMethod {
        GET, POST, PUT, DELETE
    }
}
