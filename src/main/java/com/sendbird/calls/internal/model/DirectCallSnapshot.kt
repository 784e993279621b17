package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The other party's audio, video and recording state and the call's custom items.
 */
internal class DirectCallSnapshot {
    @SerializedName("is_audio_enabled")
    val isAudioEnabled: Boolean = true

    @SerializedName("is_video_enabled")
    val isVideoEnabled: Boolean = true

    @SerializedName("custom_item_snapshot")
    val customItemSnapshot: CustomItemSnapshot? = null

    @SerializedName("recording_snapshot")
    val recordingSnapshot: Any? = null
}
