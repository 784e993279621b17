package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Whether a party sends audio and video.
 */
internal class Constraints(
    @SerializedName("audio")
    val audioConstraints: Boolean = true,
    @SerializedName("video")
    val videoConstraints: Boolean = true,
)
