package com.sendbird.calls.internal.pc

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.IceCandidate
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PeerConnectionTest {
    private class Events : PeerConnectionEvents {
        val descriptions = LinkedBlockingQueue<SessionDescription>()
        val candidates = LinkedBlockingQueue<IceCandidate>()
        val iceConnected = CountDownLatch(1)
        override fun onLocalDescription(isInitiator: Boolean, description: SessionDescription?) {
            descriptions.add(description)
        }
        override fun onIceCandidate(candidate: IceCandidate) {
            candidates.add(candidate)
        }
        override fun onIceConnected() = iceConnected.countDown()
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onConnected() {}
        override fun onIceDisconnected() {}
        override fun onIceFailed() {}
        override fun onDisconnected() {}
        override fun onFailed() {}
        override fun onPeerConnectionClosed() {}
        override fun onPeerConnectionStatsReady(statsReports: Array<StatsReport>) {}
        override fun onPeerConnectionError(description: String) {}
        override fun onPeerConnectionAudioError(description: String) {}
        override fun onLocalVideoSettingsChanged() {}
    }

    @Test
    fun offerAnswerConnectsBothSidesAndAppliesACandidateQueuedBeforeTheAnswer() {
        val context = RuntimeEnvironment.getApplication()
        val callerEvents = Events()
        val calleeEvents = Events()
        val caller = PeerConnectionClient.create(context, true, callerEvents).peerConnection
        val callee = PeerConnectionClient.create(context, true, calleeEvents).peerConnection

        caller.createOffer(false)
        val offer = callerEvents.descriptions.poll(5, SECONDS)
        assertTrue(offer.description.contains("m=video"))
        callee.setRemoteDescription(offer)
        callee.createAnswer()
        val answer = calleeEvents.descriptions.poll(5, SECONDS)
        // The callee's candidate reaches the caller before the answer does.
        caller.addRemoteIceCandidate(calleeEvents.candidates.poll(5, SECONDS))
        caller.setRemoteDescription(answer)
        callee.addRemoteIceCandidate(callerEvents.candidates.poll(5, SECONDS))

        assertTrue(callerEvents.iceConnected.await(5, SECONDS))
        assertTrue(calleeEvents.iceConnected.await(5, SECONDS))
        val reports = LinkedBlockingQueue<RTCStatsReport>()
        caller.getStats { reports.add(it) }
        assertTrue(reports.poll(5, SECONDS).statsMap.values.any { it.type == "remote-candidate" })
    }
}
