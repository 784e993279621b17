/*
 * Custom items of a call at one moment; affectedAt stays 0 when the server sends none.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CustomItemSnapshot {
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    @SerializedName("affected_at")
    val affectedAt: Long = 0
}
