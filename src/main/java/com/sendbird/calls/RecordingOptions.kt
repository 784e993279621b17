package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * This is used to set the audio and video recording option.
 */
class RecordingOptions(
    /**
     * Choose the audio and video from either remote or local on recording.
     */
    internal val recordingType: RecordingType,
    /**
     * The path to save the directory
     */
    internal val directoryPath: String,
    internal val fileName: String
) {
    enum class RecordingType {
        @SerializedName("remote_audio_and_video")
        REMOTE_AUDIO_AND_VIDEO,

        @SerializedName("remote_audio_only")
        REMOTE_AUDIO_ONLY,

        @SerializedName("local_remote_audios")
        LOCAL_REMOTE_AUDIOS,

        @SerializedName("local_audio_remote_audio_and_video")
        LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO,

        @SerializedName("local_audio_and_video_remote_audio")
        LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO;

        /**
         * Lowercases the constant name, e.g. REMOTE_AUDIO_ONLY prints as remote_audio_only, the
         * same text as its serialized name.
         */
        override fun toString(): String {
            return super.toString().lowercase(Locale.ROOT)
        }
    }

    /**
     * Initializes a recording option
     * @param recordingType The {@link RecordingType}
     * @param directoryPath The path to save the directory
     */
    constructor(recordingType: RecordingType, directoryPath: String) : this(recordingType, directoryPath, "")
}
