/*
 * Covers the media layer beneath a call. Two PeerConnectionClient instances exchange offer, answer
 * and ICE candidates until both report ICE connected. Recorder's AudioSampleQueue pairs and mixes
 * audio packets according to the recording type. The audio MediaEncoder stamps encoded buffers
 * with times derived from the sample count. Events turns PeerConnectionEvents callbacks into
 * queues and a latch, so the test thread waits on them with timeouts.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaFormat
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS
import com.sendbird.calls.RecordingOptions.RecordingType.REMOTE_AUDIO_ONLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.IceCandidate
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PeerConnectionTest {
    /**
     * Records only local descriptions, candidates and ICE connection; every other callback is
     * ignored.
     */
    private class Events : PeerConnectionEvents {
        val descriptions = LinkedBlockingQueue<SessionDescription>()
        val candidates = LinkedBlockingQueue<IceCandidate>()
        /**
         * Counted down on the first onIceConnected. await on it returns false if the timeout
         * passes first.
         */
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

        // The offer comes back through onLocalDescription and is taken from the queue with a
        // five-second limit.
        caller.createOffer(false)
        val offer = callerEvents.descriptions.poll(5, SECONDS)
        // The offer must contain a video media section.
        assertTrue(offer.description.contains("m=video"))
        callee.setRemoteDescription(offer)
        callee.createAnswer()
        val answer = calleeEvents.descriptions.poll(5, SECONDS)
        // The callee's candidate reaches the caller before the answer does.
        caller.addRemoteIceCandidate(calleeEvents.candidates.poll(5, SECONDS))
        // The answer is applied only after the callee's candidate was already added to the caller.
        caller.setRemoteDescription(answer)
        callee.addRemoteIceCandidate(callerEvents.candidates.poll(5, SECONDS))

        assertTrue(callerEvents.iceConnected.await(5, SECONDS))
        assertTrue(calleeEvents.iceConnected.await(5, SECONDS))
        val reports = LinkedBlockingQueue<RTCStatsReport>()
        // getStats answers through a callback, so the report is passed over through a queue. A
        // remote-candidate entry shows the caller holds a remote candidate.
        caller.getStats { reports.add(it) }
        assertTrue(reports.poll(5, SECONDS).statsMap.values.any { it.type == "remote-candidate" })
    }

    /**
     * Each value becomes two little-endian bytes, so samples(9) carries 2 bytes. The other
     * constructor arguments are passed unchanged.
     */
    private fun samples(vararg values: Short) = AudioSamples(2, 1, 48000,
        ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putShort(it) } }.array())

    /**
     * Reads the bytes back as little-endian shorts, the reverse of samples. A null argument
     * throws.
     */
    private fun shorts(samples: AudioSamples?) =
        ShortArray(samples!!.data.size / 2).also { ByteBuffer.wrap(samples.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }.toList()

    @Test
    fun recorderQueuesMixOnlyTheAudioTheTypeAsksForAndClampLoudSums() {
        // In a REMOTE_AUDIO_ONLY queue, packets flagged true are left out. The first remote packet
        // returns null, and the second returns both joined: 1 then 2 gives [1, 2], with no 9.
        val remoteOnly = Recorder("call-1", RecordingOptions(REMOTE_AUDIO_ONLY, "")).run { AudioSampleQueue(REMOTE_AUDIO_ONLY) }
        assertNull(remoteOnly.enqueueAudioPacket(true, samples(9)))
        assertNull(remoteOnly.enqueueAudioPacket(false, samples(1)))
        assertEquals(listOf<Short>(1, 2), shorts(remoteOnly.enqueueAudioPacket(false, samples(2))))

        // The mixed queue returns null for the first three packets. The fourth returns four
        // values: each 32767 pair stays at 32767 and each 16384 pair comes out as 22937, so a loud
        // sum is held at the 16-bit limit.
        val mixed = Recorder("call-1", RecordingOptions(LOCAL_REMOTE_AUDIOS, "")).run { AudioSampleQueue(LOCAL_REMOTE_AUDIOS) }
        listOf(true, true, false).forEach { assertNull(mixed.enqueueAudioPacket(it, samples(32767, 16384))) }
        assertEquals(listOf<Short>(32767, 22937, 32767, 22937), shorts(mixed.enqueueAudioPacket(false, samples(32767, 16384))))

        // toString must give the lowercase name even under a Turkish default locale, where
        // lowercasing "I" by the default locale gives a dotless i. The finally restores the old
        // default for other tests.
        val default = Locale.getDefault()
        Locale.setDefault(Locale("tr"))
        try {
            assertEquals("remote_audio_only", REMOTE_AUDIO_ONLY.toString())
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun audioEncoderTimestampsFollowStereoSamples() {
        val times = LinkedBlockingQueue<Long>()
        // Each presentation time from onEncoded is queued so the test can read the stamps in
        // order.
        val encoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
        encoder.setListener(object : MediaEncoder.MediaEncoderListener {
            override fun onEncoded(type: MediaEncoder.Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
                times.add(bufferInfo.presentationTimeUs)
            }
            override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {}
        })
        // 10 ms of 8 kHz 16-bit stereo is 320 bytes.
        repeat(2) { encoder.onWebRtcAudioRecordSamplesReady(AudioSamples(2, 2, 8000, ByteArray(320))) }
        // 320 bytes divided by 4 bytes per 16-bit stereo frame is 80 frames, and 80 frames at 8000
        // Hz last 10 ms, so the second chunk is stamped 10000 µs.
        assertEquals(listOf(0L, 10000L), List(2) { times.poll(5, SECONDS) })
        // release takes a callback, and the empty lambda ignores its completion.
        encoder.release {}
    }
}
