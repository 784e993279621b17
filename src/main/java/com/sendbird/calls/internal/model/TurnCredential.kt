package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The TURN servers for a call, all with the same user name and password.
 */
internal class TurnCredential {
    @SerializedName("username")
    val userName: String? = null

    @SerializedName("password")
    val password: String? = null

    @SerializedName("turn_urls")
    val turnUrls: List<String> = emptyList()

    @SerializedName("transport_policy")
    val transportPolicy: TransportPolicy? = null
}
