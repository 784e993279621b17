/*
 * Relays WebRTC peer connection events to a DirectCall. Local descriptions are compressed and sent
 * as an offer or an answer, and ICE candidates are sent or withdrawn. ICE and closing events drive
 * the call's state manager. Local video changes are reported to the server, stored on the call and
 * dispatched as an event. Most callbacks log with the call's tag, and some do nothing else.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.VideoStatusRequest
import com.sendbird.calls.internal.pc.PeerConnectionEvents
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.compress
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport

internal class DirectCallPeerConnectionEvents(private val call: DirectCall) : PeerConnectionEvents {

    override fun onLocalDescription(isInitiator: Boolean, description: SessionDescription?) {
        Logger.d("${call.tag()}[PCE] onLocalDescription()")
        // The compressed SDP goes to a callback that chooses between offer and answer; a null
        // description or SDP sends nothing.
        description?.description?.compress(
            DirectCallPeerConnectionEventsOnLocalDescription(
                call,
                isInitiator
            )
        )
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        Logger.d("${call.tag()}[PCE] onIceCandidate($candidate)")
        call.sendCandidateRequest(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        Logger.d("${call.tag()}[PCE] onIceCandidatesRemoved(${candidates.size})")
        call.sendRemoveCandidatesRequest(candidates)
    }

    override fun onIceConnected() {
        Logger.d("${call.tag()}[PCE] onIceConnected()")
        // Records that ICE has connected at least once before the state manager reacts.
        call.isIceConnectedOnce = true
        call.stateManager.onIceConnected()
    }

    override fun onConnected() {
        Logger.d("${call.tag()}[PCE] onConnected()")
    }

    override fun onIceDisconnected() {
        Logger.d("${call.tag()}[PCE] onIceDisconnected()")
        call.stateManager.onIceDisconnected()
    }

    override fun onIceFailed() {
        Logger.d("${call.tag()}[PCE] onIceFailed()")
        call.stateManager.onIceFailed()
    }

    override fun onDisconnected() {
        Logger.d("${call.tag()}[PCE] onDisconnected()")
    }

    override fun onFailed() {
        Logger.d("${call.tag()}[PCE] onFailed()")
    }

    override fun onPeerConnectionClosed() {
        Logger.d("${call.tag()}[PCE] onPeerConnectionClosed()")
        call.stateManager.onClosed()
    }

    override fun onPeerConnectionStatsReady(statsReports: Array<StatsReport>) {}

    override fun onPeerConnectionError(description: String) {
        Logger.e("${call.tag()}[PCE] onPeerConnectionError() => $description")
        // Any peer connection error ends the call through the state manager's unknown-end path.
        call.stateManager.unknownEnd()
    }

    override fun onPeerConnectionAudioError(description: String) {
        Logger.e("${call.tag()}[PCE] onPeerConnectionAudioError() => $description")
    }

    override fun onLocalVideoSettingsChanged() {
        Logger.d("${call.tag()}[PCE] onLocalVideoSettingsChanged()")
        // Without a peer connection client, nothing is sent, stored or dispatched.
        if (call.peerConnectionClient != null) {
            // A missing peer connection counts as video disabled.
            val videoEnabled = call.peerConnectionClient?.peerConnection?.isVideoEnabled ?: false
            val callId = call.callId
            if (callId != null) {
                call.commandSender.send(VideoStatusRequest(callId, videoEnabled), null)
            } else {
                // No call id yet: keep the status until it can be sent
                call.pendingStatusRequests.isLocalVideoEnabled = videoEnabled
            }
            // The call's flag and event are updated whether the status was sent or kept pending.
            call.isLocalVideoEnabled = videoEnabled
            call.dispatchEvent(DirectCall.DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED)
        }
    }
}
