package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * RELAY uses TURN candidates only; ALL uses every candidate.
 */
internal enum class TransportPolicy {
    @SerializedName("relay")
    RELAY,

    @SerializedName("all")
    ALL,
}
