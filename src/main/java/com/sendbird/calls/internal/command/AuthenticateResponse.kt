/*
 * Reply to AuthenticateRequest; Gson leaves user and sessionToken null when the server omits them.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AuthenticateResponse : ApiResponse {
    @SerializedName("user")
    val user: User? = null

    @SerializedName("session_token")
    val sessionToken: String? = null
}
