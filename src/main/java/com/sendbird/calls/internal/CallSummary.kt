/*
 * Accumulates media statistics for one call from repeated snapshots of three JSON stats objects.
 * Each update call bumps a shared counter, folds every spot_ value into a running mean, keeps the
 * first non-null codec, candidate type, network type and some video counters, and overwrites the
 * total_ fields with the latest snapshot. Fields stay null until a snapshot supplies their key,
 * and update never writes callId, userRole, pdd, setupTime or reconnectionCount.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CallSummary() {
    var callId: String? = null

    var userRole: DirectCallUserRole? = null

    var audioCodec: String? = null
    var audioMos: Float? = null
    var audioPacketsLostRate: Float? = null
    var audioRtt: Float? = null

    var transportInfoCandidateType: String? = null

    var videoCodec: String? = null
    var videoFreezeCount: Int? = null
    var videoJitterBufferDelay: Int? = null
    var videoJitterBufferEmittedCount: Int? = null
    var videoPacketsLostRate: Float? = null
    var videoReceivedFrameHeight: Int? = null
    var videoReceivedFrameWidth: Int? = null
    var videoRtt: Float? = null
    var videoSentFrameHeight: Int? = null
    var videoSentFrameWidth: Int? = null
    var videoTotalDecodeTime: Int? = null
    var videoTotalFramesDuration: Int? = null
    var videoTotalFreezesDuration: Int? = null
    var videoTotalInterFrameDelay: Int? = null
    var videoSourceFramesPerSecond: Float? = null
    var videoSourceHeight: Int? = null
    var videoSourceWidth: Int? = null

    var pdd: Int? = null
    var setupTime: Int? = null
    var reconnectionCount: Int? = null
    var networkType: String? = null

    /**
     * Number of update calls so far; it is the divisor for every running mean, so it counts calls
     * rather than snapshots that carried a given key.
     */
    private var updateCount: Long = 0

    fun update(
        commonStats: JsonObject,
        audioStreamStats: JsonObject,
        videoStreamStats: JsonObject
    ) {
        // The counter is bumped before averaging, so on the nth call the previous mean is weighted
        // by n - 1 and the sum is divided by n; count is pinned at 1 on the first call, where a
        // still-null field takes the raw value instead. Example for spot_mos 4, 2, 3: 4, then
        // (4*1+2)/2 = 3, then (3*2+3)/3 = 3.
        updateCount++
        val count = if (updateCount < 2) 1L else updateCount - 1L

        // for audio
        audioCodec = audioCodec
            ?: audioStreamStats.get("codec")?.asString
        audioStreamStats.get("spot_mos")?.let {
            audioMos = audioMos?.let { mos ->
                (mos * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }
        audioStreamStats.get("spot_packets_lost_rate")?.let {
            audioPacketsLostRate = audioPacketsLostRate?.let { packetsLostRate ->
                (packetsLostRate * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }
        audioStreamStats.get("spot_rtt")?.let {
            audioRtt = audioRtt?.let { rtt ->
                (rtt * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }

        // for transport info
        transportInfoCandidateType = transportInfoCandidateType
            ?: commonStats.getAsJsonObject("transport_info")?.get("candidate_type")?.asString

        // for video
        videoCodec = videoCodec
            ?: videoStreamStats.get("codec")?.asString
        // First non-null wins: once set, later snapshots never replace these counters.
        videoFreezeCount = videoFreezeCount
            ?: videoStreamStats.get("freeze_count")?.asInt
        videoJitterBufferDelay = videoJitterBufferDelay
            ?: videoStreamStats.get("jitter_buffer_delay")?.asInt
        videoJitterBufferEmittedCount = videoJitterBufferEmittedCount
            ?: videoStreamStats.get("jitter_buffer_emitted_count")?.asInt
        videoStreamStats.get("spot_packets_lost_rate")?.let {
            videoPacketsLostRate = videoPacketsLostRate?.let { packetsLostRate ->
                (packetsLostRate * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }
        // Integer means are computed in Float and truncated on each call, so the fraction is
        // dropped at every step: 720 then 721 gives (720*1+721)/2 = 720.5, stored as 720.
        videoStreamStats.get("spot_received_frame_height")?.let {
            videoReceivedFrameHeight = videoReceivedFrameHeight?.let { fh ->
                ((fh * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        videoStreamStats.get("spot_received_frame_width")?.let {
            videoReceivedFrameWidth = videoReceivedFrameWidth?.let { fw ->
                ((fw * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        videoStreamStats.get("spot_rtt")?.let {
            videoRtt = videoRtt?.let { rtt ->
                (rtt * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }
        videoStreamStats.get("spot_sent_frame_height")?.let {
            videoSentFrameHeight = videoSentFrameHeight?.let { fh ->
                ((fh * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        videoStreamStats.get("spot_sent_frame_width")?.let {
            videoSentFrameWidth = videoSentFrameWidth?.let { fw ->
                ((fw * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        // Totals are replaced outright by the latest snapshot, and become null again when a
        // snapshot lacks the key.
        videoTotalDecodeTime = videoStreamStats.get("total_decode_time")?.asInt
        videoTotalFramesDuration = videoStreamStats.get("total_frames_duration")?.asInt
        videoTotalFreezesDuration = videoStreamStats.get("total_freezes_duration")?.asInt
        videoTotalInterFrameDelay = videoStreamStats.get("total_inter_frame_delay")?.asInt
        videoStreamStats.get("spot_video_source_frames_per_second")?.let {
            videoSourceFramesPerSecond = videoSourceFramesPerSecond?.let { frames ->
                (frames * count + it.asFloat) / updateCount
            } ?: it.asFloat
        }
        videoStreamStats.get("spot_video_source_height")?.let {
            videoSourceHeight = videoSourceHeight?.let { sh ->
                ((sh * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        videoStreamStats.get("spot_video_source_width")?.let {
            videoSourceWidth = videoSourceWidth?.let { sw ->
                ((sw * count + it.asFloat) / updateCount).toInt()
            } ?: it.asInt
        }
        // As with the codecs, the network type from the first snapshot that has it is kept for the
        // rest of the call.
        networkType = networkType
            ?: commonStats.get("network_type")?.asString
    }
}
