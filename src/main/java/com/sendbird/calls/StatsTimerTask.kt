/*
 * Runs on a Timer to sample a DirectCall's WebRTC stats, add each sample to the call summary and
 * to the call's running audio and video stats, and send them to the server periodically. Each run
 * asks the call for a report, and the callback builds common and per-stream stats from it. The
 * previous packet totals are held in this task and passed in with each report. The first sample
 * that gives an ICE connection triggers one ConnectedRequest. Once the measurement count covers
 * the sending interval, the gathered stats are sent as a StatsLogRequest and then cleared.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.ConnectedRequest
import com.sendbird.calls.internal.command.StatsLogRequest
import com.sendbird.calls.internal.util.RtcStatsUtils
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import java.util.TimerTask

class StatsTimerTask(
    private val call: DirectCall,
    private val isReconnected: Boolean
) : TimerTask() {
    /**
     * These hold the totals from the last sample and live in this task, so a new task starts them
     * at zero.
     */
    private var prevTotalAudioPacketsLost = 0
    private var prevTotalAudioPacketsReceived = 0L
    private var prevTotalVideoPacketsLost = 0
    private var prevTotalVideoPacketsReceived = 0L
    /**
     * This is set once an ICE connection is found, even when callId is null and nothing is sent,
     * so each task sends at most one ConnectedRequest.
     */
    private var isConnectionSent = false

    override fun run() {
        call.getStats(StatsCallback())
    }

    inner class StatsCallback : RTCStatsCollectorCallback {
        override fun onStatsDelivered(report: RTCStatsReport?) {
            invoke(report)
        }

        operator fun invoke(report: RTCStatsReport?) {
            // A null report returns before the count is raised, so only delivered reports count
            // toward a sending period.
            if (report == null) return
            call.statsMeasureCount++

            val statsMap = report.statsMap
            // The ninth argument is the number of measurements in one sending period, using
            // integer division: for example, 10000 / 1000 gives 10.
            val commonStats = RtcStatsUtils.getCommonStats(
                call.context,
                statsMap,
                SendBirdCall.applicationId,
                call.callId,
                call.caller?.userId ?: "",
                call.callee?.userId ?: "",
                call.myRole,
                call.isVideoCall,
                call.statsSendingInterval / call.statsMeasureInterval,
                call.statsMeasureInterval
            )
            val audioStreamStats = RtcStatsUtils.getAudioStreamStats(
                call.audioStreamStats,
                call.statsMeasureCount,
                statsMap,
                prevTotalAudioPacketsReceived,
                prevTotalAudioPacketsLost
            )
            val videoStreamStats = RtcStatsUtils.getVideoStreamStats(
                call.videoStreamStats,
                call.statsMeasureCount,
                statsMap,
                prevTotalVideoPacketsReceived,
                prevTotalVideoPacketsLost
            )

            call.callSummary.update(commonStats, audioStreamStats, videoStreamStats)

            // These are updated after the summary so that the next sample gets this sample's
            // totals; a missing key leaves the older value in place.
            audioStreamStats["total_packets_lost"]?.let {
                prevTotalAudioPacketsLost = it.asInt
            }
            audioStreamStats["total_packets_received"]?.let {
                prevTotalAudioPacketsReceived = it.asLong
            }
            videoStreamStats["total_packets_lost"]?.let {
                prevTotalVideoPacketsLost = it.asInt
            }
            videoStreamStats["total_packets_received"]?.let {
                prevTotalVideoPacketsReceived = it.asLong
            }

            call.audioStreamStats = audioStreamStats
            call.videoStreamStats = videoStreamStats

            if (!isConnectionSent) {
                RtcStatsUtils.getIceConnection(commonStats)?.let { iceConnection ->
                    call.callId?.let { callId ->
                        val request = ConnectedRequest(
                            callId,
                            iceConnection,
                            isReconnected
                        )
                        call.commandSender.send(request, null)
                    }
                    isConnectionSent = true
                }
            }
            // With a measure interval of 1000 and a sending interval of 10000, the log goes out on
            // the 10th measurement (10000 >= 10000), the count the common stats state.
            if (call.statsMeasureCount * call.statsMeasureInterval >= call.statsSendingInterval) {
                // The count is reset first so the next report starts a new period. The spot values
                // are removed, the stats are sent, and both fields are nulled so the next period
                // builds from null.
                call.statsMeasureCount = 0
                RtcStatsUtils.removeSpotValues(
                    call.audioStreamStats,
                    call.videoStreamStats
                )
                val request = StatsLogRequest(
                    commonStats,
                    call.audioStreamStats,
                    call.videoStreamStats
                )
                call.commandSender.send(request, null)
                call.audioStreamStats = null
                call.videoStreamStats = null
            }
        }
    }
}
