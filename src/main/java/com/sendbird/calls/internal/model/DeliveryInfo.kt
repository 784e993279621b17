package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * How a push was delivered, as the server tagged it; sent back with the dial receipt.
 */
internal class DeliveryInfo {
    @SerializedName("type")
    val type: String? = null
}
