package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.CallSummary
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Posts client-side quality metrics for one call. The call id is part of the path, so the payload
 * itself does not repeat it.
 */
internal class CallSummaryRequest(private val callSummary: CallSummary) : ApiRequest {
    override fun getUrl(): String {
        return "/v1/direct_calls/${callSummary.getCallId()}/summary"
    }

    override fun getMethod(): HttpRequestMethod {
        return HttpRequestMethod.POST
    }

    /**
     * The summary is tied to the signed-in user, so it needs a session token.
     */
    override fun isSessionTokenRequired(): Boolean {
        return true
    }

    override fun getPayload(): String {
        return CommandFactory.gson.toJson(JsonObject().apply {
            // Payload format number the server reads the summary with. Bump it only with a
            // matching server change.
            addProperty("version", 1)
            // Sent as the enum's toString() text, so renaming a role constant changes what is
            // sent.
            addProperty("user_role", callSummary.getUserRole().toString())

            // A metric that is null is left out entirely rather than sent as a JSON null. If every
            // metric is null, summary_data is still sent as an empty object {}.
            add("summary_data", JsonObject().apply {
                if (callSummary.getPdd() != null) addProperty("pdd", callSummary.getPdd())
                if (callSummary.getSetupTime() != null) addProperty("setup_time", callSummary.getSetupTime())
                if (callSummary.getAudioCodec() != null) addProperty("audio_codec", callSummary.getAudioCodec())
                if (callSummary.getAudioMos() != null) addProperty("audio_mos", callSummary.getAudioMos())
                if (callSummary.getAudioPacketsLostRate() != null) addProperty("audio_packets_lost_rate", callSummary.getAudioPacketsLostRate())
                if (callSummary.getAudioRtt() != null) addProperty("audio_rtt", callSummary.getAudioRtt())
                if (callSummary.getTransportInfoCandidateType() != null) addProperty("transport_info_candidate_type", callSummary.getTransportInfoCandidateType())
                if (callSummary.getVideoCodec() != null) addProperty("video_codec", callSummary.getVideoCodec())
                if (callSummary.getVideoFreezeCount() != null) addProperty("video_freeze_count", callSummary.getVideoFreezeCount())
                if (callSummary.getVideoJitterBufferDelay() != null) addProperty("video_jitter_buffer_delay", callSummary.getVideoJitterBufferDelay())
                if (callSummary.getVideoJitterBufferEmittedCount() != null) addProperty("video_jitter_buffer_emitted_count", callSummary.getVideoJitterBufferEmittedCount())
                if (callSummary.getVideoPacketsLostRate() != null) addProperty("video_packets_lost_rate", callSummary.getVideoPacketsLostRate())
                if (callSummary.getVideoReceivedFrameHeight() != null) addProperty("video_received_frame_height", callSummary.getVideoReceivedFrameHeight())
                if (callSummary.getVideoReceivedFrameWidth() != null) addProperty("video_received_frame_width", callSummary.getVideoReceivedFrameWidth())
                if (callSummary.getVideoRtt() != null) addProperty("video_rtt", callSummary.getVideoRtt())
                if (callSummary.getVideoSentFrameHeight() != null) addProperty("video_sent_frame_height", callSummary.getVideoSentFrameHeight())
                if (callSummary.getVideoSentFrameWidth() != null) addProperty("video_sent_frame_width", callSummary.getVideoSentFrameWidth())
                if (callSummary.getVideoTotalDecodeTime() != null) addProperty("video_total_decode_time", callSummary.getVideoTotalDecodeTime())
                if (callSummary.getVideoTotalFramesDuration() != null) addProperty("video_total_frames_duration", callSummary.getVideoTotalFramesDuration())
                if (callSummary.getVideoTotalFreezesDuration() != null) addProperty("video_total_freezes_duration", callSummary.getVideoTotalFreezesDuration())
                if (callSummary.getVideoTotalInterFrameDelay() != null) addProperty("video_total_inter_frame_delay", callSummary.getVideoTotalInterFrameDelay())
                if (callSummary.getVideoSourceFramesPerSecond() != null) addProperty("video_source_frames_per_second", callSummary.getVideoSourceFramesPerSecond())
                if (callSummary.getVideoSourceHeight() != null) addProperty("video_source_height", callSummary.getVideoSourceHeight())
                if (callSummary.getVideoSourceWidth() != null) addProperty("video_source_width", callSummary.getVideoSourceWidth())
                if (callSummary.getNetworkType() != null) addProperty("network_type", callSummary.getNetworkType())
                if (callSummary.getReconnectionCount() != null) addProperty("reconnection_count", callSummary.getReconnectionCount())
            })
        })
    }
}
