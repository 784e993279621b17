/*
 * Wraps one WebRTC peer connection for a call. The init block builds the audio device module,
 * factory and connection, then adds a local audio track and, on video calls, a video source and
 * track fed by the capturer. SDP creation goes through SdpHandler, which reorders codecs, sets the
 * local description and reports it, while remote candidates are queued until setRemoteDescription
 * succeeds. Most public methods synchronize on this object and do nothing after close, which
 * disposes everything once and reports onPeerConnectionClosed outside the lock.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.util.Logger
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection as RtcPeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Default capture size, used when setVideoConstraints gets zero or a negative value.
 */
internal const val HD_VIDEO_WIDTH = 1280
internal const val HD_VIDEO_HEIGHT = 720
private const val VIDEO_FPS = 30
/**
 * Both local tracks join this one stream id.
 */
private const val STREAM_ID = "ARDAMS"

/**
 * One call's WebRTC connection: its factory, the local audio track (and video track with its capturer on video
 * calls), SDP offer/answer and ICE. Remote candidates are queued until the remote description is set.
 */
internal class PeerConnection(
    context: Context,
    eglBase: EglBase,
    private val params: PeerConnectionParameters,
    localSinks: List<VideoSink>,
    private val remoteSinks: List<VideoSink>,
    localSamples: JavaAudioDeviceModule.SamplesReadyCallback,
    remoteSamples: JavaAudioDeviceModule.SamplesReadyCallback,
    videoCapturer: VideoCapturer?,
    private val events: PeerConnectionEvents
) {
    private val appContext = context.applicationContext
    private val audioDeviceModule: JavaAudioDeviceModule
    private val factory: PeerConnectionFactory
    private val peerConnection: RtcPeerConnection
    private val audioSource: AudioSource
    private val audioTrack: AudioTrack
    private val surfaceTextureHelper: SurfaceTextureHelper?
    private val videoSource: VideoSource?
    private val videoTrack: VideoTrack?
    private var videoCapturer: VideoCapturer? = null
    /**
     * Non-null until the remote description is set; drainCandidates then flushes and nulls it, and
     * from then on candidates go straight to the connection.
     */
    private var queuedRemoteCandidates: MutableList<IceCandidate>? = ArrayList()
    /**
     * Volatile because observer callbacks read it without taking the lock.
     */
    @Volatile private var isClosed = false
    private var videoWidth = HD_VIDEO_WIDTH
    private var videoHeight = HD_VIDEO_HEIGHT
    private var videoFps = VIDEO_FPS

    val isVideoCall: Boolean get() = params.videoCallEnabled
    /**
     * Starts true only on video calls; setVideoEnabled keeps it false on audio calls.
     */
    @Volatile var isVideoEnabled = params.videoCallEnabled
        private set
    /**
     * True whenever no capture is running, including before any capturer is set.
     */
    @Volatile var isVideoCapturerStopped = true
        private set

    init {
        // The library must be initialized before any factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        )
        // Recorded samples go to localSamples and played samples to remoteSamples; both kinds of
        // record error are reported the same way.
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
            .setSamplesReadyCallback(localSamples)
            .setPlaybackSamplesReadyCallback(remoteSamples)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String) = reportAudioError(errorMessage)
                override fun onWebRtcAudioRecordError(errorMessage: String) = reportAudioError(errorMessage)
            })
            .createAudioDeviceModule()
        // The factory is built on this module, so close releases the module only after disposing
        // the factory.
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory()
        // Created with no ICE servers; setConfiguration supplies them later.
        peerConnection = checkNotNull(
            factory.createPeerConnection(RtcPeerConnection.RTCConfiguration(emptyList()), ConnectionObserver())
        ) { "Failed to create PeerConnection" }

        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
        peerConnection.addTrack(audioTrack, listOf(STREAM_ID))
        if (isVideoCall) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            // Here videoCapturer is the constructor parameter, which decides whether the source is
            // a screencast; a null capturer means a camera source.
            videoSource = factory.createVideoSource(videoCapturer?.isScreencast() ?: false)
            videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource)
            // Local sinks get frames straight from the track.
            localSinks.forEach { videoTrack.addSink(it) }
            peerConnection.addTrack(videoTrack, listOf(STREAM_ID))
        } else {
            surfaceTextureHelper = null
            videoSource = null
            videoTrack = null
        }
        // Runs last, once videoSource exists; on audio calls it returns at once because there is
        // no source.
        setVideoCapturer(videoCapturer)
    }

    /**
     * Replaces the capturer feeding the local video (video calls only). The old one is stopped, not disposed:
     * its owner may use it again.
     */
    @Synchronized
    fun setVideoCapturer(videoCapturer: VideoCapturer?) {
        // Audio calls have no source, so the capturer is neither stored nor initialized.
        val source = videoSource ?: return
        stopVideoSource()
        // A null capturer returns before the assignment, so the previous capturer stays stored but
        // stopped, and startVideoSource would restart it.
        this.videoCapturer = videoCapturer ?: return
        // Binds the capturer to the capture thread helper and to the source's observer.
        videoCapturer.initialize(surfaceTextureHelper, appContext, source.capturerObserver)
        // Capture starts now only if video is enabled; otherwise it waits for setVideoEnabled.
        if (isVideoEnabled) startVideoSource()
    }

    @Synchronized
    fun startVideoSource() {
        val capturer = videoCapturer ?: return
        // Does nothing after close or while already capturing, so repeated calls never start the
        // capture twice.
        if (isClosed || !isVideoCapturerStopped) return
        capturer.startCapture(videoWidth, videoHeight, videoFps)
        isVideoCapturerStopped = false
    }

    @Synchronized
    fun stopVideoSource() {
        val capturer = videoCapturer ?: return
        if (isVideoCapturerStopped) return
        capturer.stopCapture()
        isVideoCapturerStopped = true
    }

    /** Zero keeps the default (HD, 30 fps). */
    @Synchronized
    fun setVideoConstraints(width: Int, height: Int, fps: Int) {
        // E.g. (0, 0, 15) gives 1280x720 at 15 fps.
        videoWidth = if (width > 0) width else HD_VIDEO_WIDTH
        videoHeight = if (height > 0) height else HD_VIDEO_HEIGHT
        videoFps = if (fps > 0) fps else VIDEO_FPS
        // A running capture switches format at once; a stopped one uses the new values on its next
        // start.
        if (!isVideoCapturerStopped) videoCapturer?.changeCaptureFormat(videoWidth, videoHeight, videoFps)
    }

    /**
     * Call options report only an actual change; an explicit start or stop always reports. Enabling restarts a
     * capture that was stopped, or one whose camera was disconnected.
     */
    fun setVideoEnabled(isEnabled: Boolean, cameraState: CameraManager.CameraState, isCallOption: Boolean) {
        // The result is computed under the lock, but the event is fired after leaving it.
        val changed = synchronized(this) {
            if (isClosed) return
            // On audio calls this is always false, whatever was asked.
            val enabled = isVideoCall && isEnabled
            val changed = enabled != isVideoEnabled
            isVideoEnabled = enabled
            // Disabling only disables the track; the capture keeps running.
            videoTrack?.setEnabled(enabled)
            if (enabled) {
                // A capture whose camera was disconnected is still marked running, so it is
                // stopped first so that startVideoSource can start it again.
                if (cameraState == CameraManager.CameraState.DISCONNECTED) stopVideoSource()
                startVideoSource()
            }
            changed
        }
        // E.g. enabling video that is already on reports an event only when the call is not a call
        // option.
        if (changed || !isCallOption) events.onLocalVideoSettingsChanged()
    }

    /**
     * Returns false after close or when the track rejects the change.
     */
    @Synchronized
    fun setAudioEnabled(isEnabled: Boolean): Boolean = !isClosed && audioTrack.setEnabled(isEnabled)

    @Synchronized
    fun createOffer(iceRestart: Boolean) {
        if (isClosed) return
        // With iceRestart the IceRestart constraint is added, so the offer carries new ICE
        // credentials.
        peerConnection.createOffer(SdpHandler(), sdpConstraints(iceRestart))
    }

    @Synchronized
    fun createAnswer() {
        if (isClosed) return
        peerConnection.createAnswer(SdpHandler(), sdpConstraints(false))
    }

    @Synchronized
    fun setRemoteDescription(description: SessionDescription) {
        if (isClosed) return
        // Queued candidates are added only after the remote description succeeds, because a remote
        // candidate needs a remote description first.
        peerConnection.setRemoteDescription(SdpHandler { drainCandidates() }, description)
    }

    @Synchronized
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        if (isClosed) return
        val queue = queuedRemoteCandidates
        // Before the remote description, candidates are held in the queue; afterwards, they are
        // added at once.
        if (queue != null) queue.add(candidate) else peerConnection.addIceCandidate(candidate)
    }

    @Synchronized
    fun removeRemoteIceCandidates(candidates: Array<IceCandidate>) {
        if (isClosed) return
        val queue = queuedRemoteCandidates
        // Removals that arrive before the remote description take matching candidates out of the
        // queue, so those candidates are never added.
        if (queue != null) queue.removeAll(candidates.toSet()) else peerConnection.removeIceCandidates(candidates)
    }

    /** Without a callback the (legacy) reports go to [PeerConnectionEvents.onPeerConnectionStatsReady]. */
    fun getStats(callback: RTCStatsCollectorCallback?) {
        // After close, a given callback still gets null, so a caller waiting on it receives an
        // answer; without a callback nothing happens.
        if (isClosed) {
            callback?.onStatsDelivered(null)
        } else if (callback != null) {
            peerConnection.getStats(callback)
        } else {
            // Uses the legacy stats API, whose reports go to the events listener.
            peerConnection.getStats(StatsObserver { events.onPeerConnectionStatsReady(it) }, null)
        }
    }

    @Synchronized
    fun setConfiguration(iceServers: MutableList<RtcPeerConnection.IceServer>, transportPolicy: TransportPolicy) {
        if (isClosed) return
        // Only the ICE servers and the transport type are set; other fields keep their
        // RTCConfiguration defaults.
        val config = RtcPeerConnection.RTCConfiguration(iceServers).apply {
            iceTransportsType = if (transportPolicy == TransportPolicy.RELAY) {
                RtcPeerConnection.IceTransportsType.RELAY
            } else {
                RtcPeerConnection.IceTransportsType.ALL
            }
        }
        // A rejected configuration is logged and reported as a connection error instead of being
        // thrown.
        if (!peerConnection.setConfiguration(config)) reportError("Failed to set the ICE configuration.")
    }

    fun close() {
        // Disposal order is the connection, then capture, capturer, source, helper, audio source,
        // factory, and finally the audio module the factory was built on.
        synchronized(this) {
            // A second close returns without firing the event again.
            if (isClosed) return
            isClosed = true
            peerConnection.dispose()
            stopVideoSource()
            videoCapturer?.dispose()
            videoCapturer = null
            videoSource?.dispose()
            surfaceTextureHelper?.dispose()
            audioSource.dispose()
            factory.dispose()
            audioDeviceModule.release()
        }
        // Fired outside the lock, once per instance.
        events.onPeerConnectionClosed()
    }

    @Synchronized
    private fun drainCandidates() {
        // Adds queued candidates in arrival order, then nulls the queue so later ones bypass it.
        queuedRemoteCandidates?.forEach { peerConnection.addIceCandidate(it) }
        queuedRemoteCandidates = null
    }

    private fun sdpConstraints(iceRestart: Boolean) = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // Audio calls offer to receive audio only.
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoCall.toString()))
        if (iceRestart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
    }

    private fun reportError(description: String) {
        Logger.e("[PeerConnection] $description")
        // Errors after close are logged but not reported.
        if (!isClosed) events.onPeerConnectionError(description)
    }

    private fun reportAudioError(description: String) {
        if (!isClosed) events.onPeerConnectionAudioError(description)
    }

    /** Moves [codec]'s payload types to the front of the audio or video m= line. */
    private fun preferCodec(sdp: String, codec: String, isAudio: Boolean): String {
        // SDP lines are split on CRLF and rejoined the same way.
        val lines = sdp.split("\r\n").toMutableList()
        // Only the first m= line of the requested kind is changed.
        val mLine = lines.indexOfFirst { it.startsWith(if (isAudio) "m=audio " else "m=video ") }
        // Matches rtpmap lines that name the codec, followed by a clock rate and an optional
        // channel count, ignoring case.
        val rtpmap = Regex("^a=rtpmap:(\\d+) $codec(/\\d+)+$", RegexOption.IGNORE_CASE)
        // Payload types are collected from every rtpmap line in the SDP, not only from this media
        // section.
        val preferred = lines.mapNotNull { rtpmap.find(it)?.groupValues?.get(1) }
        // Without the section or the codec, the SDP is returned unchanged.
        if (mLine < 0 || preferred.isEmpty()) return sdp
        val parts = lines[mLine].split(' ')
        // The first three fields stay in place, the preferred types come next, and the rest keep
        // their old order. E.g. "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104" with preferred 103
        // becomes "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 104".
        lines[mLine] = (parts.take(3) + preferred + parts.drop(3).filter { it !in preferred }).joinToString(" ")
        return lines.joinToString("\r\n")
    }

    /** Creates the local description and sets it, or runs [onSet] once a description is set. */
    private inner class SdpHandler(private val onSet: () -> Unit = {}) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            // The codec order is applied to the created SDP before it becomes the local
            // description.
            var description = preferCodec(sdp.description, params.audioCodec, true)
            if (isVideoCall) description = preferCodec(description, params.videoCodec, false)
            val local = SessionDescription(sdp.type, description)
            // An offer marks this side as the initiator in the event.
            val isInitiator = sdp.type == SessionDescription.Type.OFFER
            synchronized(this@PeerConnection) {
                // A close during SDP creation keeps the description from being set.
                if (isClosed) return
                // A nested handler reports the description only after it is set.
                peerConnection.setLocalDescription(SdpHandler { events.onLocalDescription(isInitiator, local) }, local)
            }
        }

        override fun onSetSuccess() {
            // onSet runs without the lock; drainCandidates takes the lock itself.
            if (!isClosed) onSet()
        }

        override fun onCreateFailure(error: String) = reportError("createSDP error: $error")

        override fun onSetFailure(error: String) = reportError("setSDP error: $error")
    }

    private inner class ConnectionObserver : RtcPeerConnection.Observer {
        /**
         * Each observer callback is dropped after close.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            if (!isClosed) events.onIceCandidate(candidate)
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
            if (!isClosed) events.onIceCandidatesRemoved(candidates)
        }

        override fun onIceConnectionChange(newState: RtcPeerConnection.IceConnectionState) {
            Logger.d("[PeerConnection] onIceConnectionChange($newState)")
            // States other than these three are ignored.
            if (isClosed) return
            when (newState) {
                RtcPeerConnection.IceConnectionState.CONNECTED -> events.onIceConnected()
                RtcPeerConnection.IceConnectionState.DISCONNECTED -> events.onIceDisconnected()
                RtcPeerConnection.IceConnectionState.FAILED -> events.onIceFailed()
                else -> {}
            }
        }

        override fun onConnectionChange(newState: RtcPeerConnection.PeerConnectionState) {
            if (isClosed) return
            when (newState) {
                RtcPeerConnection.PeerConnectionState.CONNECTED -> events.onConnected()
                RtcPeerConnection.PeerConnectionState.DISCONNECTED -> events.onDisconnected()
                RtcPeerConnection.PeerConnectionState.FAILED -> events.onFailed()
                else -> {}
            }
        }

        override fun onAddTrack(receiver: RtpReceiver) {
            val track = receiver.track()
            // Only remote video tracks are attached to the remote sinks.
            if (track is VideoTrack) remoteSinks.forEach { track.addSink(it) }
        }
    }
}
