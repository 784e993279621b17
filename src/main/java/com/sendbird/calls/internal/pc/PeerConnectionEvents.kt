package com.sendbird.calls.internal.pc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport

/**
 * Callbacks from a [PeerConnection]; they arrive on WebRTC's signalling thread unless noted.
 */
internal interface PeerConnectionEvents {
    fun onLocalDescription(isInitiator: Boolean, description: SessionDescription?)
    fun onIceCandidate(candidate: IceCandidate)
    fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
    fun onIceConnected()
    fun onConnected()
    fun onIceDisconnected()
    fun onIceFailed()
    fun onDisconnected()
    fun onFailed()
    /** Called on the thread that closed the connection. */
    fun onPeerConnectionClosed()
    fun onPeerConnectionStatsReady(statsReports: Array<StatsReport>)
    fun onPeerConnectionError(description: String)
    fun onPeerConnectionAudioError(description: String)
    /** Called on the thread that changed the setting. */
    fun onLocalVideoSettingsChanged()
}
