/*
 * Builds the authenticated POST that reports a finished call's quality summary to the call's
 * summary endpoint. Each property is a getter, so the URL and JSON body are rebuilt from
 * callSummary on every read. The body holds a fixed version, the caller's role and a nested
 * summary_data object that carries only the metrics that are present.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.CallSummary
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CallSummaryRequest(private val callSummary: CallSummary) : ApiRequest {
    override val url: String get() {
        // The call ID is inserted directly into the path, so each call posts to its own summary
        // resource.
        return "/v1/direct_calls/${callSummary.callId}/summary"
    }

    override val method: HttpRequestMethod get() {
        return HttpRequestMethod.POST
    }

    /**
     * The server needs a logged-in session token before it will accept this request.
     */
    override val isSessionTokenRequired: Boolean get() {
        return true
    }

    override val payload: String get() {
        // The body is serialized with the shared Gson instance from CommandFactory, so any
        // settings on that instance also apply here.
        return CommandFactory.gson.toJson(JsonObject().apply {
            // The schema version is fixed at 1 and does not depend on the contents of callSummary.
            addProperty("version", 1)
            // The role is sent as whatever string userRole's toString returns.
            addProperty("user_role", callSummary.userRole.toString())

            // Each metric is added only when it is non-null, so a missing metric leaves its key
            // out rather than sending a null. For example, if only pdd and audioCodec are set,
            // summary_data contains exactly the two keys pdd and audio_codec. A summary with no
            // metrics still sends an empty summary_data object.
            add("summary_data", JsonObject().apply {
                if (callSummary.pdd != null) addProperty("pdd", callSummary.pdd)
                if (callSummary.setupTime != null) addProperty("setup_time", callSummary.setupTime)
                if (callSummary.audioCodec != null) addProperty("audio_codec", callSummary.audioCodec)
                if (callSummary.audioMos != null) addProperty("audio_mos", callSummary.audioMos)
                if (callSummary.audioPacketsLostRate != null) addProperty("audio_packets_lost_rate", callSummary.audioPacketsLostRate)
                if (callSummary.audioRtt != null) addProperty("audio_rtt", callSummary.audioRtt)
                if (callSummary.transportInfoCandidateType != null) addProperty("transport_info_candidate_type", callSummary.transportInfoCandidateType)
                if (callSummary.videoCodec != null) addProperty("video_codec", callSummary.videoCodec)
                if (callSummary.videoFreezeCount != null) addProperty("video_freeze_count", callSummary.videoFreezeCount)
                if (callSummary.videoJitterBufferDelay != null) addProperty("video_jitter_buffer_delay", callSummary.videoJitterBufferDelay)
                if (callSummary.videoJitterBufferEmittedCount != null) addProperty("video_jitter_buffer_emitted_count", callSummary.videoJitterBufferEmittedCount)
                if (callSummary.videoPacketsLostRate != null) addProperty("video_packets_lost_rate", callSummary.videoPacketsLostRate)
                if (callSummary.videoReceivedFrameHeight != null) addProperty("video_received_frame_height", callSummary.videoReceivedFrameHeight)
                if (callSummary.videoReceivedFrameWidth != null) addProperty("video_received_frame_width", callSummary.videoReceivedFrameWidth)
                if (callSummary.videoRtt != null) addProperty("video_rtt", callSummary.videoRtt)
                if (callSummary.videoSentFrameHeight != null) addProperty("video_sent_frame_height", callSummary.videoSentFrameHeight)
                if (callSummary.videoSentFrameWidth != null) addProperty("video_sent_frame_width", callSummary.videoSentFrameWidth)
                if (callSummary.videoTotalDecodeTime != null) addProperty("video_total_decode_time", callSummary.videoTotalDecodeTime)
                if (callSummary.videoTotalFramesDuration != null) addProperty("video_total_frames_duration", callSummary.videoTotalFramesDuration)
                if (callSummary.videoTotalFreezesDuration != null) addProperty("video_total_freezes_duration", callSummary.videoTotalFreezesDuration)
                if (callSummary.videoTotalInterFrameDelay != null) addProperty("video_total_inter_frame_delay", callSummary.videoTotalInterFrameDelay)
                if (callSummary.videoSourceFramesPerSecond != null) addProperty("video_source_frames_per_second", callSummary.videoSourceFramesPerSecond)
                if (callSummary.videoSourceHeight != null) addProperty("video_source_height", callSummary.videoSourceHeight)
                if (callSummary.videoSourceWidth != null) addProperty("video_source_width", callSummary.videoSourceWidth)
                if (callSummary.networkType != null) addProperty("network_type", callSummary.networkType)
                if (callSummary.reconnectionCount != null) addProperty("reconnection_count", callSummary.reconnectionCount)
            })
        })
    }
}
