/*
 * Turns a WebRTC stats report, a map from stats id to RTCStats, into JSON objects for call quality
 * reporting. getCommonStats records one sample's timestamps, call identity and the transport of
 * the selected candidate pair, plus the device's carrier name and Wi-Fi level. The audio and video
 * builders scan the map by key prefix and copy raw counters. They also fold each sample's spot
 * value into a running average, using the previous sample's JSON, a measurement count that
 * includes the current sample, and the caller's previous packet totals. removeSpotValues strips
 * per-sample fields, and getIceConnection reads transport_info back into an IceConnection.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.model.IceConnection
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.RTCStats

internal object RtcStatsUtils {

    /**
     * Builds the per-sample header. Because callId and role are nullable and converted with
     * toString(), a null becomes the literal text "null" rather than a JSON null. The
     * wifi_signal_level and network_operator_name values are read from the device at call time,
     * not from the stats map.
     */
    @JvmStatic
    fun getCommonStats(
        context: Context,
        rtcStatsMap: Map<String, RTCStats>,
        appId: String,
        callId: String?,
        callerId: String,
        calleeId: String,
        role: DirectCallUserRole?,
        isVideoCall: Boolean,
        measureCount: Int,
        measureInterval: Int,
    ): JsonObject {
        return JsonObject().apply {
            addProperty("webrtc_timestamp", getTimestamp(rtcStatsMap))
            addProperty("device_timestamp", System.currentTimeMillis())
            addProperty("network_type", getNetworkType(rtcStatsMap))
            add("transport_info", getTransportInfo(rtcStatsMap))
            addProperty("app_id", appId)
            addProperty("call_id", callId.toString())
            addProperty("role", role.toString())
            addProperty("is_video_call", isVideoCall)
            addProperty("caller_id", callerId)
            addProperty("callee_id", calleeId)
            addProperty("network_operator_name", getNetworkOperatorName(context))
            addProperty("wifi_signal_level", getWifiLevel(context))
            // The measurement count and interval are stored alongside each sample so that a reader
            // can tell how many samples the averaged fields cover.
            add("metadata", JsonObject().apply {
                addProperty("measure_count", measureCount)
                addProperty("measure_interval", measureInterval)
            })
        }
    }

    /**
     * Builds one audio sample. audioStreamStats is the object this method returned for the
     * previous sample, or null on the first one. currentStatsMeasureCount counts samples including
     * this one. prevTotalPacketsReceived and prevTotalPacketsLost are the cumulative counters seen
     * at the previous sample and are used to compute per-interval deltas.
     */
    @JvmStatic
    fun getAudioStreamStats(
        audioStreamStats: JsonObject?,
        currentStatsMeasureCount: Int,
        rtcStatsMap: Map<String, RTCStats>,
        prevTotalPacketsReceived: Long,
        prevTotalPacketsLost: Int,
    ): JsonObject {
        return JsonObject().apply {
            // Number of samples already folded into the previous averages. Each average is
            // computed as (previousAverage * index + newValue) / count.
            val currentStatsMeasurementIndex = currentStatsMeasureCount - 1
            rtcStatsMap.forEach { (key, stats) ->
                when {
                    // The inbound audio entry supplies the codec, jitter and the cumulative lost
                    // and received counters. The codec is found by following codecId to the codec
                    // entry's mimeType.
                    key.startsWith("RTCInboundRTPAudioStream") -> {
                        var value: Any?

                        value = stats.members["codecId"]
                        value = rtcStatsMap[value as? String]?.members?.get("mimeType")
                        addNullable("codec", value)

                        addNullable("jitter", stats.members["jitter"])
                        (stats.members["jitter"] as? Double?)?.let {
                            // WebRTC reports jitter in seconds; it is stored in milliseconds. For
                            // example, 0.03 becomes 30.0. With a previous average of 20 over two
                            // samples and a count of 3, the average becomes (20*2+30)/3 ≈ 23.3.
                            value = (it * 1000).toFloat()
                            addNullable("spot_jitter", value)
                            // Running average over the measurements taken so far
                            value = audioStreamStats?.get("jitter")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Float)) /
                                        currentStatsMeasureCount
                            } ?: value
                            addNullable("jitter", value)
                        }

                        addNullable("total_packets_lost", stats.members["packetsLost"])
                        addNullable("total_packets_received", stats.members["packetsReceived"])
                    }
                    key.startsWith("RTCOutboundRTPAudioStream") -> {
                        addNullable("total_packets_sent", stats.members["packetsSent"])
                        addNullable("retransmitted_packets_sent",
                            stats.members["retransmittedPacketsSent"])
                    }
                    // The remote-inbound entry holds the round-trip time in seconds, which is
                    // stored as whole milliseconds. For example, 0.1234 becomes 123.
                    key.startsWith("RTCRemoteInboundRtpAudioStream") -> {
                        (stats.members["roundTripTime"] as? Double?)?.let {
                            val value = (it * 1000).toInt()
                            addNullable("spot_rtt", value)
                            addNullable("rtt", audioStreamStats?.get("rtt")?.let { el ->
                                ((el.asFloat * currentStatsMeasurementIndex + value) /
                                        currentStatsMeasureCount).toInt()
                            } ?: value)
                        }
                    }
                }
            }

            // Loss rate, packets_lost and MOS are computed only when the inbound and
            // remote-inbound entries both supplied their values in this report.
            if (has("total_packets_lost") && has("total_packets_received") && has("jitter") &&
                has("rtt")) {
                // Per-interval deltas. For example, if the cumulative lost count goes from 10 to
                // 15 and the received count goes from 905 to 1000, the interval has 5 lost and 95
                // received.
                val currentLatestPacketsLost =
                    (get("total_packets_lost").asInt - prevTotalPacketsLost)
                val currentLatestPacketsReceived =
                    (get("total_packets_received").asLong - prevTotalPacketsReceived)
                // Spot loss rate for this interval, as a percentage: 5 / (5 + 95) * 100 = 5.0.
                // With no packets in the interval this is 0/0, which is passed through handleNaN.
                addProperty("spot_packets_lost_rate",
                    (currentLatestPacketsLost /
                            (currentLatestPacketsLost.toDouble() + currentLatestPacketsReceived) *
                            100).handleNaN())

                // Same interval rate, kept as value for the MOS call below and averaged into
                // packets_lost_rate in the same way as jitter.
                val value = (currentLatestPacketsLost /
                        (currentLatestPacketsLost.toDouble() + currentLatestPacketsReceived) *
                        100).handleNaN().also { lossRate ->
                    addProperty("packets_lost_rate",
                        audioStreamStats?.get("packets_lost_rate")?.let { el ->
                            (el.asFloat * currentStatsMeasurementIndex + lossRate) /
                                    currentStatsMeasureCount
                        } ?: lossRate)
                }

                // packets_lost accumulates the interval deltas across samples: the previous
                // object's value plus this delta, or just the delta on the first sample.
                audioStreamStats?.get("packets_lost")?.let { currentLatestPacketsLost + it.asInt }
                    ?.let { packetsLost ->
                        addProperty("packets_lost", packetsLost)
                    } ?: addProperty("packets_lost", currentLatestPacketsLost)

                // The MOS input uses the averaged jitter in milliseconds (truncated by asInt) and
                // half the averaged RTT as a one-way latency, along with the interval loss rate
                // rather than its average.
                getMos(get("jitter").asInt,
                    get("rtt").asInt / 2,
                    value).also { mos ->
                    addProperty("spot_mos", mos)
                    addProperty("mos", audioStreamStats?.get("mos")?.let { el ->
                        (el.asFloat * currentStatsMeasurementIndex + mos) /
                                currentStatsMeasureCount
                    } ?: mos)
                }
            }

            // Lifetime loss percentage from the raw cumulative counters, independent of previous
            // samples. For example, 15 lost and 985 received gives 1.5.
            if (has("total_packets_lost") && has("total_packets_received")) {
                val value =
                    get("total_packets_lost").asInt.toDouble() /
                            (get("total_packets_lost").asInt.toLong() +
                                    get("total_packets_received").asLong)
                addProperty("total_packets_lost_rate",
                    (value * 100).handleNaN())
            }
        }
    }

    /**
     * Video counterpart of getAudioStreamStats with the same parameter meanings. It averages frame
     * sizes and source frame rate and derives loss figures, but RTT is stored only as a spot
     * value.
     */
    @JvmStatic
    fun getVideoStreamStats(
        videoStreamStats: JsonObject?,
        currentStatsMeasureCount: Int,
        rtcStatsMap: Map<String, RTCStats>,
        prevTotalPacketsReceived: Long,
        prevTotalPacketsLost: Int,
    ): JsonObject {
        return JsonObject().apply {
            val currentStatsMeasurementIndex = currentStatsMeasureCount - 1
            rtcStatsMap.forEach { (key, stats) ->
                when {
                    // Copies cumulative decoder and receive counters straight from the inbound
                    // video entry. Only codec is resolved through another entry.
                    key.startsWith("RTCInboundRTPVideoStream") -> {
                        var value: Any?


                        value = stats.members["codecId"]
                        value = rtcStatsMap[value as? String]?.members?.get("mimeType")
                        addNullable("codec", value)

                        addNullable("fir_count", stats.members["firCount"])
                        addNullable("pli_count", stats.members["pliCount"])
                        addNullable("nack_count", stats.members["nackCount"])
                        addNullable("qp_sum", stats.members["qpSum"])
                        addNullable("bytes_received", stats.members["bytesReceived"])
                        addNullable("total_packets_received", stats.members["packetsReceived"])
                        addNullable("header_bytes_received", stats.members["headerBytesReceived"])
                        addNullable("total_packets_lost", stats.members["packetsLost"])
                        addNullable("frames_decoded", stats.members["framesDecoded"])
                        addNullable("key_frames_decoded", stats.members["keyFramesDecoded"])
                        addNullable("total_inter_frame_delay",
                            stats.members["totalInterFrameDelay"])
                        addNullable("total_squared_inter_frame_delay",
                            stats.members["totalSquaredInterFrameDelay"])
                        addNullable("total_decode_time", stats.members["totalDecodeTime"])
                    }
                    // Track entries cover both audio and video, so only those whose kind is video
                    // are read. Received frame dimensions are kept both as spot values and as
                    // running averages.
                    key.startsWith("RTCMediaStreamTrack_receiver") -> {
                        if (stats.members["kind"] == "video") {
                            var value: Any?


                            value = stats.members["frameWidth"]
                            addNullable("spot_received_frame_width", value)
                            addNullable("received_frame_width", videoStreamStats?.get("received_frame_width")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)

                            value = stats.members["frameHeight"]
                            addNullable("spot_received_frame_height", value)
                            addNullable("received_frame_height", videoStreamStats?.get("received_frame_height")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)

                            addNullable("frames_received", stats.members["framesReceived"])
                            addNullable("frames_dropped", stats.members["framesDropped"])
                            addNullable("freeze_count", stats.members["freezeCount"])
                            addNullable("pause_count", stats.members["pauseCount"])
                            addNullable("jitter_buffer_delay", stats.members["jitterBufferDelay"])
                            addNullable("jitter_buffer_emitted_count",
                                stats.members["jitterBufferEmittedCount"])
                            addNullable("total_freezes_duration",
                                stats.members["totalFreezesDuration"])
                            addNullable("total_pauses_duration",
                                stats.members["totalPausesDuration"])
                            addNullable("total_frames_duration",
                                stats.members["totalFramesDuration"])
                            addNullable("sum_of_squared_frames_duration",
                                stats.members["sumOfSquaredFramesDuration"])
                        }
                    }
                    // Sender-side track statistics, filtered to video like the receiver branch,
                    // give the averaged sent frame size.
                    key.startsWith("RTCMediaStreamTrack_sender") -> {
                        if (stats.members["kind"] == "video") {
                            var value: Any?


                            value = stats.members["frameWidth"]
                            addNullable("spot_sent_frame_width", value)
                            addNullable("sent_frame_width", videoStreamStats?.get("sent_frame_width")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)

                            value = stats.members["frameHeight"]
                            addNullable("spot_sent_frame_height", value)
                            addNullable("sent_frame_height", videoStreamStats?.get("sent_frame_height")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)
                        }
                    }
                    // The local capture source supplies width, height and frames per second, each
                    // averaged across samples like the other size fields.
                    key.startsWith("RTCVideoSource") -> {
                        var value: Any?
                        value = stats.members["width"]
                        addNullable("spot_video_source_width", value)
                        addNullable("video_source_width", videoStreamStats
                            ?.get("video_source_width")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)

                        value = stats.members["height"]
                        addNullable("spot_video_source_height", value)
                        addNullable("video_source_height", videoStreamStats
                            ?.get("video_source_height")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)

                        value = stats.members["framesPerSecond"]
                        addNullable("spot_video_source_frames_per_second", value)
                        addNullable("video_source_frames_per_second", videoStreamStats
                            ?.get("video_source_frames_per_second")?.let { el ->
                                (el.asFloat * currentStatsMeasurementIndex + (value as Long)) /
                                        currentStatsMeasureCount
                            } ?: value)
                    }
                    key.startsWith("RTCOutboundRTPVideoStream") -> {
                        addNullable("total_packets_sent", stats.members["packetsSent"])
                        addNullable("retransmitted_packets_sent",
                            stats.members["retransmittedPacketsSent"])
                        addNullable("quality_limitation_reason",
                            stats.members["qualityLimitationReason"])
                        addNullable("quality_limitation_resolution_changes",
                            stats.members["qualityLimitationResolutionChanges"])
                    }
                    // Only a spot RTT in whole milliseconds is written here; there is no averaging
                    // and no MOS for video.
                    key.startsWith("RTCRemoteInboundRtpVideoStream") -> {
                        (stats.members["roundTripTime"] as? Double?)?.let {
                            addNullable("rtt", (it * 1000).toInt())
                        }
                    }
                }
            }

            // Unlike the audio path, this block needs only the inbound counters. Deltas are taken
            // against the caller's previous totals in the same way as for audio.
            if (has("total_packets_lost") && has("total_packets_received")) {
                val currentLatestPacketsLost =
                    (get("total_packets_lost").asInt - prevTotalPacketsLost)
                val currentLatestPacketsReceived =
                    (get("total_packets_received").asLong - prevTotalPacketsReceived)
                val value = (currentLatestPacketsLost /
                        ((currentLatestPacketsLost + currentLatestPacketsReceived)).toDouble() *
                        100).handleNaN()

                // packets_lost and packets_received both grow by summing interval deltas onto the
                // previous sample's values. On the first sample they start from the delta alone.
                if (videoStreamStats?.get("packets_lost") != null) {
                    videoStreamStats.get("packets_lost").let {
                        addProperty("packets_lost", currentLatestPacketsLost + it.asInt)
                    }
                } else addProperty("packets_lost", currentLatestPacketsLost)

                if (videoStreamStats?.get("packets_received") != null) {
                    videoStreamStats.get("packets_received").let {
                        addProperty("packets_received",
                            (currentLatestPacketsReceived + it.asInt))
                    }
                } else addProperty("packets_received", currentLatestPacketsReceived)

                addProperty("spot_packets_lost_rate", value)
                addProperty("packets_lost_rate", videoStreamStats?.get("packets_lost_rate")?.let { el ->
                    (el.asFloat * currentStatsMeasurementIndex + value) /
                            currentStatsMeasureCount
                } ?: value)
                // Lifetime loss percentage from the raw cumulative counters, as in the audio path.
                addProperty("total_packets_lost_rate",
                    (get("total_packets_lost").asInt.toDouble() /
                            (get("total_packets_lost").asInt.toLong() +
                                    get("total_packets_received").asLong) * 100).handleNaN())
            }
        }
    }

    /**
     * Removes the per-sample spot_ fields from either object, ignoring a null one. The averages
     * read by the next audio or video call are stored under non-spot keys, so removing these does
     * not change later averaging.
     */
    @JvmStatic
    fun removeSpotValues(
        audioStreamStats: JsonObject?,
        videoStreamStats: JsonObject?,
    ) {
        audioStreamStats?.remove("spot_jitter")
        audioStreamStats?.remove("spot_rtt")
        audioStreamStats?.remove("spot_packets_lost_rate")
        audioStreamStats?.remove("spot_mos")

        videoStreamStats?.remove("spot_received_frame_width")
        videoStreamStats?.remove("spot_received_frame_height")
        videoStreamStats?.remove("spot_sent_frame_width")
        videoStreamStats?.remove("spot_sent_frame_height")
        videoStreamStats?.remove("spot_video_source_width")
        videoStreamStats?.remove("spot_video_source_height")
        videoStreamStats?.remove("spot_video_source_frames_per_second")
        videoStreamStats?.remove("spot_packets_lost_rate")
    }

    /**
     * Returns the timestampUs (microseconds) of the first entry in map iteration order whose key
     * does not start with RTCRemoteInbound. Remote-inbound entries are skipped, and 0.0 is
     * returned when no other entry exists.
     */
    private fun getTimestamp(rtcStatsMap: Map<String, RTCStats>): Double {
        rtcStatsMap.forEach { (key, stats) ->
            if (!key.startsWith("RTCRemoteInbound")) {
                return stats.timestampUs
            }
        }
        return 0.0
    }

    /**
     * Returns null only when transport_info is absent. Any missing field inside it becomes an
     * empty string, or 0 for the port.
     */
    @JvmStatic
    fun getIceConnection(commonStats: JsonObject): IceConnection? {
        if (commonStats.has("transport_info")) {
            val transportInfo = commonStats.get("transport_info")?.asJsonObject
            return IceConnection(
                transportInfo?.get("candidate_type")?.asString ?: "",
                transportInfo?.get("relay_protocol")?.asString ?: "",
                transportInfo?.get("ip")?.asString ?: "",
                transportInfo?.get("port")?.asInt ?: 0,
                transportInfo?.get("protocol")?.asString ?: ""
            )
        }
        return null
    }

    /**
     * For each transport entry with a selected candidate pair, it follows pair id, then
     * localCandidateId, then the local candidate entry, and copies that candidate's fields. If
     * several transports qualify, later ones overwrite keys set by earlier ones, and a broken link
     * anywhere leaves the object empty.
     */
    private fun getTransportInfo(rtcStatsMap: Map<String, RTCStats>): JsonObject {
        return JsonObject().apply {
            rtcStatsMap.filterKeys { it.startsWith("RTCTransport") }
                .forEach { (_, stats) ->
                    if (stats.members.containsKey("selectedCandidatePairId")) {
                        val candidatePairId =
                            stats.members["selectedCandidatePairId"] as? String?

                        val selectedCandidatePair =
                            candidatePairId?.let { rtcStatsMap[it] }

                        val localCandidateId =
                            selectedCandidatePair?.members?.get("localCandidateId") as?
                                    String

                        val localCandidate =
                            localCandidateId?.let { rtcStatsMap[it] }

                        localCandidate?.let {
                            (it.members["networkType"] as? String)?.let { value ->
                                addProperty("network_type", value)
                            }
                            (it.members["ip"] as? String)?.let { value ->
                                addProperty("ip", value)
                            }
                            (it.members["port"] as? Int)?.let { value ->
                                addProperty("port", value)
                            }
                            (it.members["protocol"] as? String)?.let { value ->
                                addProperty("protocol", value)
                            }
                            (it.members["relayProtocol"] as? String)?.let { value ->
                                addProperty("relay_protocol", value)
                            }
                            (it.members["candidateType"] as? String)?.let { value ->
                                addProperty("candidate_type", value)
                            }
                        }
                    }
                }
        }
    }

    /**
     * Follows the same pair-to-candidate chain, but only from the transport whose id is exactly
     * RTCTransport_0_1. It returns an empty string when that entry or any link in the chain is
     * missing.
     */
    private fun getNetworkType(rtcStatsMap: Map<String, RTCStats>): String {
        rtcStatsMap["RTCTransport_0_1"]?.let { transportInfo ->
            val selectedCandidatePair =
                rtcStatsMap[transportInfo.members["selectedCandidatePairId"] as? String]
            val localCandidate =
                rtcStatsMap[selectedCandidatePair?.members?.get("localCandidateId") as?
                        String]
            return localCandidate?.members?.get("networkType") as? String ?: ""
        }
        return ""
    }

    /**
     * Falls back to an empty string when the telephony service cannot be obtained.
     */
    private fun getNetworkOperatorName(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephonyManager?.networkOperatorName ?: ""
    }

    private fun getWifiLevel(context: Context): Int {
        val wifiManager =
            context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo
        // Maps the current connection's RSSI into five buckets, giving a level from 0 to 4.
        return WifiManager.calculateSignalLevel(connectionInfo.rssi, 5)
    }

    // Estimates a MOS score from an R factor built from latency, jitter and packet loss
    private fun getMos(jitter: Int, latency: Int, packetsLostRate: Double): Double {
        // Negative inputs or a NaN loss rate yield 0.0, which lies outside the normal 1.0 to 4.5
        // range.
        if (jitter < 0 || latency < 0 || packetsLostRate.isNaN()) {
            return 0.0
        }
        // Jitter counts twice, and 10 ms is added as a fixed extra delay. For example, with
        // latency 50 and jitter 10, effectiveLatency = 50 + 20 + 10 = 80.
        val effectiveLatency = (latency + jitter * 2).toDouble() + 10.0
        val delayMos = effectiveLatency.let {
            // The delay penalty grows four times faster from 160 ms upward. For example, 80 gives
            // 2.0, while 200 gives 8.0.
            if (it < 160) it / 40.0 else (it - 120.0) / 10.0
        }
        // Each percent of packet loss costs 2.5 points. With a delay penalty of 2.0 and 1% loss, R
        // = 93.2 - 2.0 - 2.5 = 88.7.
        val rFactor = 93.2 - delayMos - packetsLostRate * 2.5

        // R is mapped to a MOS clamped to the range 1.0 to 4.5. For example, R = 88.7 gives 1 +
        // 3.1045 + 0.000007*88.7*28.7*11.3 ≈ 4.31.
        return when {
            rFactor < 0 -> 1.0
            rFactor >= 100 -> 4.5
            else -> 1 + 0.035 * rFactor + 0.000007 * rFactor * (rFactor - 60) * (100 - rFactor)
        }
    }
}
