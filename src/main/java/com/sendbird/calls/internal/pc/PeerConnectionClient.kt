/*
 * Wraps one WebRTC PeerConnection for a call and owns the shared EGL context, the camera manager,
 * the audio manager and the video views the app attaches. Every media stream passes through a
 * proxy sink or audio callback that is created once and handed to the PeerConnection at
 * construction. Views and recorders are attached or detached later by retargeting those proxies,
 * not by rebuilding the connection. Instances come only from create, the view and option setters
 * run on the UI thread, and close releases the views, stops audio routing and closes the
 * connection last. Mirroring is reapplied after each view change or camera switch because it
 * depends on whether the current camera faces front.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.UiThread
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.CallOptions
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.isVideoCallRequired
import java.util.Timer
import java.util.TimerTask
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback

internal class PeerConnectionClient private constructor(
    private val context: Context,
    private val isVideoCall: Boolean,
    peerConnectionEvents: PeerConnectionEvents
) {

    /**
     * The PeerConnection, every view initialized here and the recorder encoders all use this one
     * EGL context, so views must be initialized with its eglBaseContext.
     */
    private val eglBase: EglBase = EglBase.create()
    /**
     * Display proxies stay inside the PeerConnection for its whole life; a view is shown by
     * setting it as target, and with a null target frames are dropped.
     */
    private val remoteProxyVideoSink = ProxyVideoSink()
    private val localProxyVideoSink  = ProxyVideoSink()
    /**
     * Recording proxies are kept apart from the display proxies, so a recording can start and stop
     * without changing what the views show; they have no target until startRecording.
     */
    private val remoteVideoRecordingProxy = ProxyVideoSink()
    private val localVideoRecordingProxy = ProxyVideoSink()
    private val remoteAudioRecordingProxy = ProxyAudioSamplesReadyCallback()
    private val localAudioRecordingProxy = ProxyAudioSamplesReadyCallback()

    val peerConnection: PeerConnection
    private val cameraManager: CameraManager = CameraManager(context)
    /**
     * Written only by setSwappedFeeds, which init calls with false, and by close.
     */
    private var isSwappedFeeds = false
    private var localVideoView: SendBirdVideoView? = null
    private var remoteVideoView: SendBirdVideoView? = null
    private var audioManager: AppRTCAudioManager? = null

    /**
     * Positional arguments: only isVideoCall changes per instance, and the rest are fixed,
     * including the VP8 video codec and the OPUS audio codec.
     */
    private fun createPeerConnectionParameter(): PeerConnectionParameters {
        return PeerConnectionParameters(
            isVideoCall,
            0,
            "VP8",
            true,
            false,
            0,
            "OPUS",
            false,
            false,
            false,
            false,
            false,
            false
        )
    }

    init {
        // Audio calls pass a null capturer, so no camera is opened for them.
        val videoCapturer = if (isVideoCall) cameraManager.createVideoCapturer(context, true) else null
        // Each stream list pairs a display proxy with a recording proxy, so every frame reaches
        // both.
        peerConnection = PeerConnection(
            context,
            eglBase,
            createPeerConnectionParameter(),
            listOf(localProxyVideoSink, localVideoRecordingProxy),
            listOf(remoteProxyVideoSink, remoteVideoRecordingProxy),
            localAudioRecordingProxy,
            remoteAudioRecordingProxy,
            videoCapturer,
            peerConnectionEvents
        )
        // On a camera disconnect video is turned off and the source stopped; the third argument is
        // the slot that setVideoEnabled fills with isCallOption, passed false here.
        cameraManager.setCameraDisconnectedListener {
            peerConnection.setVideoEnabled(false, cameraManager.cameraState, false)
            peerConnection.stopVideoSource()
        }
        // No views exist yet, so this only resets the flag and points both display proxies at
        // null.
        setSwappedFeeds(false)
    }

    @UiThread
    fun setCallOptions(callOptions: CallOptions?) {
        // Null options leave the current state unchanged.
        callOptions ?: return

        peerConnection.setVideoConstraints(
            callOptions.videoWidth,
            callOptions.videoHeight,
            callOptions.videoFps
        )
        // Views are set before video is enabled, so the restart check in setLocalVideoView sees
        // the video-enabled state from before these options.
        setLocalVideoView(callOptions.localVideoView)
        setRemoteVideoView(callOptions.remoteVideoView)
        setVideoEnabled(callOptions.videoEnabled, true)
        setAudioEnabled(callOptions.audioEnabled)

        // A null facing (unknown camera) skips the switch; otherwise the camera is switched only
        // when its facing differs from the requested one.
        val frontCamera = cameraManager.isFrontCamera
        if (frontCamera != null && frontCamera != callOptions.frontCamera)  {
            cameraManager.switchCamera(null)
        }
    }

    fun setVideoEnabled(isEnabled: Boolean, isCallOption: Boolean) {
        peerConnection.setVideoEnabled(isEnabled, cameraManager.cameraState, isCallOption)
    }

    fun setAudioEnabled(isEnabled: Boolean): Boolean {
        return peerConnection.setAudioEnabled(isEnabled)
    }

    @UiThread
    fun setLocalVideoView(videoView: SendBirdVideoView?) {
        // Passing the current view again is a no-op and avoids releasing and re-initializing a
        // view that is already showing.
        if (videoView === localVideoView) return
        if (videoView == null) {
            localProxyVideoSink.setTarget(null)
            localVideoView?.release()
            localVideoView = null
            return
        }

        // A view that was the remote view is already initialized with this EGL context, so it only
        // changes slot; the remote slot is cleared so one view never receives both streams.
        if (videoView === remoteVideoView) {
            localVideoView = videoView
            remoteVideoView = null
            remoteProxyVideoSink.setTarget(null)
        } else {
            localProxyVideoSink.setTarget(null)
            // The incoming view is released before init so it starts from a released state even if
            // it was used before, and the old local view is released too.
            videoView.release()
            localVideoView?.release()
            localVideoView = videoView
            localVideoView?.init(eglBase.eglBaseContext, null)
        }
        setMirror(localVideoView, true)

        localProxyVideoSink.setTarget(localVideoView)
        // Resumes a capturer that is stopped while video is still enabled, now that a local view
        // exists.
        if (peerConnection.isVideoEnabled && peerConnection.isVideoCapturerStopped) {
            peerConnection.startVideoSource()
        }
    }

    @UiThread
    fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        if (videoView === remoteVideoView) return
        if (videoView == null) {
            remoteProxyVideoSink.setTarget(null)
            remoteVideoView?.release()
            remoteVideoView = null
            return
        }

        if (videoView === localVideoView) {
            remoteVideoView = videoView
            localVideoView = null
            localProxyVideoSink.setTarget(null)
        } else {
            remoteProxyVideoSink.setTarget(null)
            videoView.release()
            remoteVideoView?.release()
            remoteVideoView = videoView
            remoteVideoView?.init(eglBase.eglBaseContext, null)
        }

        // Remote video is never mirrored, because tryToMirror is false.
        setMirror(remoteVideoView, false)
        remoteProxyVideoSink.setTarget(remoteVideoView)
    }

    /**
     * Reports the next rendered frame of the chosen view at full scale, or an error if no view is
     * set or no frame arrives within one second.
     */
    fun captureVideoView(isLocal: Boolean, handler: CaptureVideoViewHandler?) {
        val videoView = if (isLocal) localVideoView else remoteVideoView

        // No video view.
        if (videoView == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onCaptured(null, SendBirdException.getSendBirdException(1800601))
            }
            return
        }

        // Both outcomes cancel this timer, so its thread does not outlive the capture.
        val timer = Timer()
        val listener: EglRenderer.FrameListener = object : EglRenderer.FrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                timer.cancel()
                SendBirdCall.runOnThreadOption {
                    handler?.onCaptured(bitmap, null)
                }
            }
        }

        videoView.addFrameListener(listener, 1.0f)
        // Interval (1 second) has been exceeded.
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                videoView.removeFrameListener(listener)
                SendBirdCall.runOnThreadOption {
                    handler?.onCaptured(
                        null,
                        SendBirdException.getSendBirdException(1800603)
                    )
                }
            }
        }, 1000)
    }

    /**
     * The completion reapplies local mirroring because the new camera may face the other way;
     * audio-only calls get an error and the camera is left untouched.
     */
    fun switchCamera(videoDevice: VideoDevice?, handler: CompletionHandler?) {
        if (peerConnection.isVideoCall) {
            cameraManager.switchCamera(videoDevice) { e: SendBirdException? ->
                setMirror(localVideoView, true)
                handler?.onResult(e)
            }
        } else {
            handler?.onResult(SendBirdException.getSendBirdException(1800401))
        }
    }

    fun switchCamera(handler: CompletionHandler?) {
        if (peerConnection.isVideoCall) {
            cameraManager.switchCamera { e: SendBirdException? ->
                setMirror(localVideoView, true)
                handler?.onResult(e)
            }
        } else {
            handler?.onResult(SendBirdException.getSendBirdException(1800401))
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun startRecording(
        callId: String,
        recordingOptions: RecordingOptions,
        listener: ((String, RecordingOptions, String, SendBirdException?) -> Unit)?
    ): Recorder {
        val recorder = Recorder(callId,recordingOptions)
        // Wraps the caller's listener so a null path reaches it as an empty string.
        recorder.recordingListener = listener?.let { { id, options, path, e -> it(id, options, path ?: "", e) } }
        localAudioRecordingProxy.setTarget(recorder.localAudioSamplesReadyCallback)
        localVideoRecordingProxy.setTarget(recorder.localVideoSink)

        remoteAudioRecordingProxy.setTarget(recorder.remoteAudioSamplesReadyCallback)
        remoteVideoRecordingProxy.setTarget(recorder.remoteVideoSink)

        // Output defaults to the HD landscape constants and is swapped to portrait when the
        // recorded video source is taller than wide. For example, a first frame of 720x1280 gives
        // a whRatio of 0.5625, which is below 1.0, so w becomes HD_VIDEO_HEIGHT and h becomes
        // HD_VIDEO_WIDTH.
        var w = HD_VIDEO_WIDTH
        var h = HD_VIDEO_HEIGHT
        if (recordingOptions.recordingType.isVideoCallRequired()) {
            // Only LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO sizes by the local stream; every other type
            // that needs video sizes by the remote stream.
            val proxyVideoSink =
                if (recordingOptions.recordingType == RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO) localProxyVideoSink
                else remoteProxyVideoSink
            val whRatio = proxyVideoSink.whRatio
            // A null ratio means that proxy has seen no frame yet, so the size stays landscape.
            if (whRatio != null && whRatio < 1.0) {
                w = HD_VIDEO_HEIGHT
                h = HD_VIDEO_WIDTH
            }
        }

        recorder.initEncoders(eglBase.eglBaseContext, w, h)
        return recorder
    }

    /**
     * Detaches only the four recording proxies, so no more samples reach the recorder; the
     * Recorder returned by startRecording is not touched here.
     */
    fun stopRecording() {
        localAudioRecordingProxy.setTarget(null)
        localVideoRecordingProxy.setTarget(null)

        remoteAudioRecordingProxy.setTarget(null)
        remoteVideoRecordingProxy.setTarget(null)
    }

    // Should be called on the UI thread.
    @UiThread
    fun startAudioManager(
        isVideoCall: Boolean,
        audioManagerEvents: (AudioDevice, Set<AudioDevice>) -> Unit
    ) {
        Logger.d("[PeerConnectionClient] startAudioManager()")
        // Repeated calls are ignored while a manager exists; the isVideoCall parameter shadows the
        // constructor property.
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(context, isVideoCall)
            audioManager?.start(audioManagerEvents)
        }
    }

    /**
     * Null before startAudioManager and after close.
     */
    val currentAudioDevice: AudioDevice?
        get() {
            return audioManager?.selectedAudioDevice
        }

    val availableAudioDevices: Set<AudioDevice>
        get() {
            return audioManager?.audioDevices ?: emptySet()
        }

    val currentVideoDevice: VideoDevice?
        get() {
            return cameraManager.currentVideoDevice
        }

    val availableVideoDevices: List<VideoDevice>
        get() {
            return cameraManager.videoDevices
        }

    @UiThread
    fun selectAudioDevice(audioDevice: AudioDevice): Boolean {
        audioManager?.let { audioManager ->
            Logger.d("[PeerConnectionClient] selectAudioDevice " + audioManager.audioDevices)
            // The default device is set to speakerphone when speaker is chosen and to earpiece
            // otherwise, before the requested device is selected.
            if (audioDevice == AudioDevice.SPEAKERPHONE) {
                audioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKERPHONE)
            } else {
                audioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE)
            }

            // Returns the manager's own result, or false when no audio manager has been started.
            return audioManager.selectAudioDevice(audioDevice)
        } ?: return false
    }

    @UiThread
    fun close() {
        // Sinks are detached before the views are released so no frame reaches a released view,
        // and the PeerConnection is closed last.
        isSwappedFeeds = false
        localProxyVideoSink.setTarget(null)
        remoteProxyVideoSink.setTarget(null)
        localVideoView?.release()
        localVideoView = null
        remoteVideoView?.release()
        remoteVideoView = null
        audioManager?.stop()
        audioManager = null

        peerConnection.close()
    }

    private fun setSwappedFeeds(isSwappedFeeds: Boolean) {
        this.isSwappedFeeds = isSwappedFeeds

        localVideoView?.let {
            setMirror(it, !isSwappedFeeds)
        }
        remoteVideoView?.let {
            setMirror(it, isSwappedFeeds)
        }
        localProxyVideoSink.setTarget(if (isSwappedFeeds) remoteVideoView else localVideoView)
        remoteProxyVideoSink.setTarget(if (isSwappedFeeds) localVideoView else remoteVideoView)
    }

    private fun setMirror(videoView: SendBirdVideoView?, tryToMirror: Boolean) {
        val isFrontCamera = cameraManager.isFrontCamera
        // A null or false camera facing never mirrors, whatever tryToMirror says.
        val mirror = (tryToMirror && isFrontCamera == true)
        Logger.d("[PeerConnectionClient] setMirror(mirror: $mirror) => isFrontCamera: $isFrontCamera")
        videoView?.setMirror(mirror)
    }

    fun setCustomVideoCapturer(videoCapturer: VideoCapturer?) {
        peerConnection.setVideoCapturer(videoCapturer)
    }

    /**
     * Frames arrive on WebRTC threads while setTarget is called from the UI thread, so both
     * methods lock on the proxy.
     */
    private class ProxyVideoSink : VideoSink {

        private var target: VideoSink? = null
        /**
         * Set from the first frame only and never reset, so a later rotation does not change it;
         * for example, 1280x720 gives about 1.78.
         */
        internal var whRatio: Double? = null

        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            if (whRatio == null) whRatio = frame.rotatedWidth.toDouble() / frame.rotatedHeight
            target?.onFrame(frame)
        }

        @Synchronized
        fun setTarget(target: VideoSink?) {
            this.target = target
        }
    }

    /**
     * The audio counterpart of ProxyVideoSink, forwarding samples under the same lock with no
     * frame-size tracking.
     */
    private class ProxyAudioSamplesReadyCallback : SamplesReadyCallback {

        private var target: SamplesReadyCallback? = null

        @Synchronized
        override fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples?) {
            target?.onWebRtcAudioRecordSamplesReady(samples)
        }

        @Synchronized
        fun setTarget(target: SamplesReadyCallback?) {
            this.target = target
        }
    }

    companion object {

        /**
         * The only way to build an instance, because the constructor is private.
         */
        @JvmStatic
        fun create(
            context: Context,
            isVideoCall: Boolean,
            peerConnectionEvents: PeerConnectionEvents
        ): PeerConnectionClient {
            Logger.d("[PeerConnectionClient] create()")
            return PeerConnectionClient(context, isVideoCall, peerConnectionEvents)
        }
    }
}
