/*
 * Models one two-party audio or video call as seen from this device, holding both participants,
 * the local and remote media flags, recordings, custom items and the timing figures kept in
 * callSummary. The phase of the call is owned by a DirectCallStateManager, which is rebuilt by
 * dial for an outgoing call, by onDialReceived for an incoming one and by
 * onCancelReceivedWithoutCall for a call that is already canceled. Public methods such as accept
 * and end forward to that manager. Outgoing messages go through commandSender, and replies and
 * server pushes come back through the send callbacks, onEvent and onSnapshotReceived. Media work
 * is handed to peerConnectionClient once createPeerConnectionClient has built it, changes reach
 * the app through dispatchEvent, and close releases the peer connection and stops active
 * recorders.
 */
package com.sendbird.calls

import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.CallSummary
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.AcceptRequest
import com.sendbird.calls.internal.command.AliveRequest
import com.sendbird.calls.internal.command.AnswerRequest
import com.sendbird.calls.internal.command.AudioStatusPushCommand
import com.sendbird.calls.internal.command.AudioStatusRequest
import com.sendbird.calls.internal.command.BaseEndRequest
import com.sendbird.calls.internal.command.CallSummaryRequest
import com.sendbird.calls.internal.command.CancelPushCommand
import com.sendbird.calls.internal.command.CancelRequest
import com.sendbird.calls.internal.command.CancelResponse
import com.sendbird.calls.internal.command.CandidateRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.ConnectionLostRequest
import com.sendbird.calls.internal.command.ConnectionLostResponse
import com.sendbird.calls.internal.command.DeclineRequest
import com.sendbird.calls.internal.command.DeclineResponse
import com.sendbird.calls.internal.command.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.DialPushCommand
import com.sendbird.calls.internal.command.DialReceivedRequest
import com.sendbird.calls.internal.command.DialRequest
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.EndResponse
import com.sendbird.calls.internal.command.NoAnswerRequest
import com.sendbird.calls.internal.command.NoAnswerResponse
import com.sendbird.calls.internal.command.OfferRequest
import com.sendbird.calls.internal.command.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.command.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.RecordingStatusRequest
import com.sendbird.calls.internal.command.RemoveCandidatesRequest
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.TimeoutResponse
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.command.UnknownEndResponse
import com.sendbird.calls.internal.command.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.VideoStatusPushCommand
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.CustomItemSnapshot
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.internal.model.DirectCallSnapshot
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionEvents
import com.sendbird.calls.internal.pc.Recorder
import com.sendbird.calls.internal.state.DirectCallAcceptingState
import com.sendbird.calls.internal.state.DirectCallCanceledState
import com.sendbird.calls.internal.state.DirectCallIdleState
import com.sendbird.calls.internal.state.DirectCallNoneState
import com.sendbird.calls.internal.state.DirectCallRingingState
import com.sendbird.calls.internal.state.DirectCallStateManager
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PendingStatusRequests
import com.sendbird.calls.internal.util.isVideoCallRequired
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/** @suppress */
class DirectCall private constructor(
    internal val context: Context,
    internal val commandSender: CommandSender,
    private val soundManager: SoundManager,
    callId: String?,
    internal val statsMeasureInterval: Int,
    internal val statsSendingInterval: Int,
) {

    /**
     * Holds the alive period, a switch that forces relay-only ICE, and the factory that is the
     * only way to build an instance, since the constructor is private.
     */
    companion object {
        /**
         * Period in milliseconds between alive requests; startAliveTimer sends the first one at
         * once and then one every 10000 ms.
         */
        private const val ALIVE_INTERVAL = 10000L // 10 sec
        /**
         * When true, setPeerConnectionClientConfiguration uses TransportPolicy.RELAY whatever the
         * TURN credential asks for.
         */
        internal var TURN_ONLY_MODE_FOR_TEST = false

        /**
         * Passes every argument through unchanged, including a callId that may still be null when
         * the call is created.
         */
        internal fun createDirectCall(
            context: Context, commandSender: CommandSender, soundManager: SoundManager, callId: String?,
            statsMeasureInterval: Int, statsSendingInterval: Int
        ): DirectCall {
            return DirectCall(context, commandSender, soundManager, callId, statsMeasureInterval, statsSendingInterval)
        }
    }

    /**
     * Receiver of public callbacks and may be null; dispatchEvent still runs endListener and
     * ringingListener in that case, but nothing reaches the app.
     */
    private var listener: DirectCallListener? = null
    /**
     * Copy of the TURN URLs last used by createIceServers; it is replaced only when a credential
     * supplies a non-empty list.
     */
    private var turnUrls: MutableList<String> = ArrayList()
    /**
     * Replaced wholesale by dial, onDialReceived and onCancelReceivedWithoutCall, so a reference
     * kept from before one of those calls points at a manager this call no longer uses.
     */
    @VisibleForTesting
    internal var stateManager: DirectCallStateManager
    /**
     * Null until createPeerConnectionClient runs; the media methods reach it through safe calls
     * and either do nothing or report failure while it is null.
     */
    @VisibleForTesting
    internal var peerConnectionClient: PeerConnectionClient? = null
    /**
     * Setting this also writes callSummary.callId, so the summary sent later names the same call;
     * the init block assigns the constructor value through this setter.
     */
    var callId: String? = null
        internal set(value) {
            callSummary.callId = value
            field = value
        }
    /**
     * Set by setLocalEndedCall to the local user, or by setEndedCall from the server's log.
     */
    var endedBy: DirectCallUser? = null
        private set
    /**
     * While the call runs, the stored value stays 0 and the getter reports live elapsed time. For
     * example, startedAt 1000 and a clock of 4500 give 3500 ms. A negative clock difference is
     * clamped to 0.
     */
    var duration: Long = 0
        get() {
            return if (field == 0L && startedAt > 0) {
                maxOf((System.currentTimeMillis() - startedAt), 0)
            } else field
        }
        private set
    /**
     * NONE is the only end result that counts as ongoing, so any assignment by setLocalEndedCall
     * or setEndedCall flips both isEnded and isOngoing.
     */
    val isEnded: Boolean get() = endResult != DirectCallEndResult.NONE
    val isOngoing: Boolean get() = !isEnded
    /**
     * The setter ANDs the request with isVideoCall, so the flag stays false on an audio call: with
     * isVideoCall false, a request of true stores false. isVideoCall must therefore be set first,
     * as dial does.
     */
    var isLocalVideoEnabled = true
        internal set(isEnabled) {
            Logger.d("${tag()}setLocalVideoEnabled(isEnabled: $isEnabled)")
            field = isVideoCall && isEnabled
        }
    /**
     * Dispatches REMOTE_VIDEO_SETTINGS_CHANGED only when the value actually flips, so repeated
     * pushes or snapshots with the same flag stay silent.
     */
    var isRemoteVideoEnabled = true
        private set(isEnabled) {
            Logger.d("${tag()}setRemoteVideoEnabled(isEnabled: $isEnabled)")
            val changed = field != isEnabled
            field = isEnabled
            if (changed) dispatchEvent(DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED)
        }
    /**
     * Only logs and stores the value; no event is sent for local audio changes.
     */
    var isLocalAudioEnabled = true
        private set(isEnabled) {
            Logger.d("${tag()}setLocalAudioEnabled(isEnabled: $isEnabled)")
            field = isEnabled
        }
    /**
     * Uses the same change-only dispatch as the remote video flag, with
     * REMOTE_AUDIO_SETTINGS_CHANGED.
     */
    var isRemoteAudioEnabled = true
        private set(isEnabled) {
            Logger.d("${tag()}setRemoteAudioEnabled(isEnabled: $isEnabled)")
            val changed = field != isEnabled
            field = isEnabled
            if (changed) dispatchEvent(DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED)
        }

    /**
     * The status of local recording.
     * Below Android 4.3 (API level 18), [RecordingStatus.NONE] is always returned.
     */
    var localRecordingStatus: RecordingStatus = RecordingStatus.NONE
        get() {
            // Recomputed on every read from the recorders' own states, so the backing field only
            // caches the last answer; stopped recorders stay in the list but no longer count.
            field = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (recorders.any { it.state == Recorder.State.RECORDING }) {
                    RecordingStatus.RECORDING
                } else {
                    RecordingStatus.NONE
                }
            } else {
                RecordingStatus.NONE
            }
            Logger.d("${tag()}getLocalRecordingStatus() => $field")
            return field
        }

    /**
     * The status of remote recording.
     */
    var remoteRecordingStatus: RecordingStatus = RecordingStatus.NONE
        get() {
            Logger.d("${tag()}getRemoteRecordingStatus() => $field")
            return field
        }
        /**
         * A new value dispatches REMOTE_RECORDING_STATUS_CHANGED and a repeated value only logs.
         * Because the endResult setter resets this to NONE, a call that ends during remote
         * recording still reports that change.
         */
        internal set(remoteRecordingStatus) {
            if (field != remoteRecordingStatus) {
                field = remoteRecordingStatus
                Logger.d("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus) => REMOTE_RECORDING_STATUS_CHANGED")
                dispatchEvent(DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED)
            } else {
                Logger.d("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus)")
            }
        }
    /**
     * A java.util.Timer runs its tasks on its own background thread; startAliveTimer swaps in a
     * new instance each time it starts.
     */
    private var aliveTimer = Timer() // sends an alive request every 10 sec

    /**
     * Holds audio mute changes made before a callId exists, so that sendPendingStatusRequests can
     * deliver them later.
     */
    internal val pendingStatusRequests = PendingStatusRequests()
    /**
     * Keeps every recorder started here, including stopped ones; status checks filter by state,
     * and stopRecording finds entries by recordingId.
     */
    private val recorders = mutableListOf<Recorder>()
    /**
     * Collects the callId, role, pdd, setup time and reconnection count, and is sent as a whole by
     * sendCallSummaryRequest.
     */
    internal val callSummary = CallSummary()

    /**
     * Returns the log of the call ended, or null if it has not ended yet.
     *
     * @return The [DirectCallLog] instance if the call has ended, otherwise null.
     */
    var callLog: DirectCallLog? = null
        get() = if (isEnded) {
            // The stored log is returned only once endResult is no longer NONE; before that,
            // readers get null.
            field
        } else {
            null
        }
        private set
    /**
     * The setter clears remoteRecordingStatus before storing the result, so an ended call never
     * reports the other side as still recording.
     */
    var endResult: DirectCallEndResult = DirectCallEndResult.NONE
        private set(value) {
            remoteRecordingStatus = RecordingStatus.NONE
            field = value
        }

    /**
     * Set by dial from the params or by onDialReceived from the push, and read by the local video
     * setter, the video methods, the recording checks and createPeerConnectionClient.
     */
    var isVideoCall: Boolean = false
        internal set
    /**
     * The setter mirrors the role into callSummary so the summary and the call agree.
     */
    var myRole: DirectCallUserRole? = null
        private set(role) {
            callSummary.userRole = role
            field = role
        }
    var caller: DirectCallUser? = null
        private set
    var callee: DirectCallUser? = null
        private set
    /**
     * True only on the receiving side; it drives localUser, remoteUser and tag, and decides which
     * of createOffer and createAnswer does anything.
     */
    internal var amICallee = false

    /**
     * Start of the post-dial delay measurement, taken once in dial; setPostDelayDuration turns it
     * into callSummary.pdd.
     */
    private var pddStartTime: Long? = null
    /**
     * Set by setStartTimeForSetUpTime, where the first write wins; setSetupTime turns it into
     * callSummary.setupTime.
     */
    private var callSetupStartTime: Long? = null
    /**
     * 0 means the call has not started; the duration getter and setLocalEndedCall both branch on
     * that value.
     */
    private var startedAt: Long = 0
    private var endedAt: Long = 0

    /**
     * Read by startRecording and captureVideoView, which refuse recording and remote capture until
     * ICE has connected at least once.
     */
    internal var isIceConnectedOnce: Boolean = false

    // For statsTimer
    internal var statsMeasureCount: Int = 0
    internal var videoStreamStats: JsonObject? = null
    internal var audioStreamStats: JsonObject? = null
    /**
     * Taken from DialParams in dial or from AcceptParams in accept. While it is null,
     * sendDialRequest, sendAcceptRequest, setCallOptions and sendPendingStatusRequests do nothing.
     */
    private var callOptions: CallOptions? = null
    /**
     * Null when stopped; startStatsTimer cancels the previous timer before creating a new one, so
     * at most one timer is held here.
     */
    private var statsTimer: Timer? = null

    /**
     * On ENDED, dispatchEvent runs this hook synchronously before the app listener's callback is
     * posted.
     */
    internal var endListener: ((DirectCall) -> Unit)? = null
    /**
     * The only receiver of RINGING; the app listener never sees that event.
     */
    internal var ringingListener: ((DirectCall) -> Unit)? = null
    internal var audioDeviceChangeListener: ((AudioDevice?, Set<AudioDevice>) -> Unit)? = null
    /**
     * Passed to the peer connection client on each startRecording call.
     */
    internal var recordingListener: ((callId: String, options: RecordingOptions, recordingId: String, e: SendBirdException?) -> Unit)? =
        null

    /**
     * Null until dial, onDialReceived or setCustomItems assigns it; customItems exposes an empty
     * map in that case.
     */
    private var _customItems: MutableMap<String, String>? = null
    /**
     * Server timestamp of the last applied custom item change; setCustomItems and
     * applyCustomItemSnapshot compare against it so that older changes cannot overwrite newer
     * ones.
     */
    private var customItemsLastAffectedAt = 0L

    /**
     * Picks whichever side amICallee marks as this device, so it is null until caller and callee
     * are set.
     */
    val localUser: DirectCallUser?
        get() = if (amICallee) {
            callee
        } else {
            caller
        }

    /**
     * The other side.
     * If the local user is the caller, the remote user becomes the callee.
     * If the local user is the callee, the remote user becomes the caller.
     */
    val remoteUser: DirectCallUser?
        get() = if (amICallee) {
            caller
        } else {
            callee
        }

    /**
     * Null when no peer connection client exists.
     */
    val currentAudioDevice: AudioDevice?
        get() {
            return peerConnectionClient?.currentAudioDevice.also {
                Logger.d("${tag()}getCurrentAudioDevice() => $it")
            }
        }
    /**
     * Falls back to an empty set rather than null when there is no client.
     */
    val availableAudioDevices: Set<AudioDevice>
        get() {
            return (peerConnectionClient?.availableAudioDevices ?: emptySet()).also {
                Logger.d("${tag()}getAvailableAudioDevices() => $it")
            }
        }

    /**
     * Returns the map of custom items to hold any data added by a user.
     */
    val customItems: Map<String, String>
        get() {
            // Returns a copy, so callers cannot change the stored items, and later updates do not
            // alter a map that was already returned.
            return _customItems?.toMap() ?: emptyMap()
        }

    val currentVideoDevice: VideoDevice?
        get() {
            return peerConnectionClient?.currentVideoDevice.also {
                Logger.d("${tag()}getCurrentVideoDevice() => $it")
            }
        }

    /**
     * Falls back to an empty list when there is no client.
     */
    val availableVideoDevices: List<VideoDevice>
        get() {
            return (peerConnectionClient?.availableVideoDevices ?: listOf()).also {
                Logger.d("${tag()}getAvailableVideoDevices() => $it")
            }
        }

    /**
     * Check if the local user is recording the [DirectCall]
     * Below Android 4.3 (API level 18), false is always returned.
     */
    @Deprecated("As of 1.4.0, refer to [localRecordingStatus].")
    val isRecording: Boolean
        get() {
            // Uses the same recorder-state check as localRecordingStatus, reduced to a boolean.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recorders.any { it.state == Recorder.State.RECORDING }
            } else {
                false
            }
        }

    /**
     * Runs after every property initializer above it, which matters because the callId setter
     * writes into callSummary. The NONE state stays until dial, onDialReceived or
     * onCancelReceivedWithoutCall installs another manager.
     */
    init {
        Logger.d("[DirectCall] DirectCall(callId: $callId)")

        initSoundManager()
        this.callId = callId

        stateManager = DirectCallStateManager(this, DirectCallNoneState())
        stateManager.onCreate()
    }

    /**
     * Replaces any earlier listener; posted callbacks read this field when they run, so events
     * already queued reach the newest listener.
     */
    fun setListener(listener: DirectCallListener?) {
        Logger.i("${tag()}setListener(listener: $listener)")
        this.listener = listener
    }

    /**
     * Accepts an incoming [DirectCall].
     *
     * @param params The [AcceptParams] used to accept a call.
     */
    fun accept(params: AcceptParams?) {
        Logger.i("${tag()}accept(params: $params)")

        // Missing params or options fall back to defaults. The flags and callOptions are stored
        // before stateManager.accept, so an accept request built from callOptions sees them.
        val acceptParams = params ?: AcceptParams()
        val newCallOptions = acceptParams.callOptions ?: CallOptions()

        isLocalVideoEnabled = newCallOptions.videoEnabled
        isLocalAudioEnabled = newCallOptions.audioEnabled
        this.callOptions = newCallOptions

        stateManager.accept()
        // Marks the start of the setup-time measurement; a repeated accept does not move it,
        // because only the first write counts.
        setStartTimeForSetUpTime()
    }

    /**
     * Ends an existing [DirectCall].
     */
    fun end() {
        Logger.i("${tag()}end()")
        // The state manager decides what ending means in the current phase of the call.
        stateManager.end()
    }

    /**
     * Stops the video source temporarily. The corresponding local video stream is disabled.
     */
    fun stopVideo() {
        Logger.i("${tag()}stopVideo()")
        // Does nothing on audio calls or when there is no client.
        if (isVideoCall) {
            peerConnectionClient?.setVideoEnabled(false, false)
        }
    }

    /**
     * Starts the video source temporarily. The corresponding local video stream is enabled.
     */
    fun startVideo() {
        Logger.i("${tag()}startVideo()")
        if (isVideoCall) {
            peerConnectionClient?.setVideoEnabled(true, false)
        }
    }

    /**
     * Deactivates the microphone and stops sending the local audio stream temporarily.
     *
     * @return `true` if successful, or `false` if failed. It can fail if there is no peer connection.
     */
    fun muteMicrophone(): Boolean {
        Logger.i("${tag()}muteMicrophone()")

        // A missing client counts as failure, so no flag changes and false is returned.
        val disabled = peerConnectionClient?.setAudioEnabled(false) ?: false
        if (disabled) {
            isLocalAudioEnabled = false
            // With a callId the server is told at once; before one exists, the value is parked in
            // pendingStatusRequests for sendPendingStatusRequests.
            callId?.also { callId ->
                commandSender.send(AudioStatusRequest(callId, false), null)
            } ?: run {
                pendingStatusRequests.isLocalAudioEnabled = false
            }
        }

        return disabled
    }

    /**
     * Activates the microphone and starts sending the local audio stream temporarily.
     *
     * @return `true` if successful, or false if failed. It can fail if there is no peer connection.
     */
    fun unmuteMicrophone(): Boolean {
        Logger.i("${tag()}unmuteMicrophone()")

        // Mirrors muteMicrophone with the flag set to true.
        val enabled = peerConnectionClient?.setAudioEnabled(true) ?: false
        if (enabled) {
            isLocalAudioEnabled = true
            callId?.also { callId ->
                commandSender.send(AudioStatusRequest(callId, true), null)
            } ?: run {
                pendingStatusRequests.isLocalAudioEnabled = true
            }
        }

        return enabled
    }

    /**
     * Selects an audio device.
     *
     * @param audioDevice The [AudioDevice] that indicates the audio device to select.
     * @param handler The callback for the request.
     */
    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectAudioDevice(audioDevice: $audioDevice, handler: $handler)")
        // The device switch is posted to the UI thread; the task built by selectAudioDeviceTask
        // carries the handler.
        SendBirdCall.runOnUIThread(selectAudioDeviceTask(this, audioDevice, handler))
    }

    fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectVideoDevice(videoDevice: $videoDevice, handler: $handler)")

        // With a client, the result goes through selectVideoDeviceCompletion; when the safe call
        // yields null, as it does without a client, the fallback is posted instead.
        peerConnectionClient?.switchCamera(videoDevice, selectVideoDeviceCompletion(handler)) ?: run {
            SendBirdCall.runOnThreadOption(selectVideoDeviceFallback(handler))
        }
    }

    /**
     * Toggles between the front and the back camera.
     */
    fun switchCamera(handler: CompletionHandler?) {
        Logger.d("${tag()}switchCamera(handler: $handler)")

        // An ended call is refused just as a missing client is, and both are reported through
        // switchCameraFallback.
        if (peerConnectionClient == null || isEnded) {
            SendBirdCall.runOnThreadOption(switchCameraFallback(handler))
            return
        }

        peerConnectionClient?.switchCamera(switchCameraCompletion(handler))
    }

    /**
     * Start recording a call. Below Android 4.3 (API level 18), starting an audio and video recording is not supported.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?) {
        Logger.i("${tag()}startRecording(options: $options, handler: $handler)")

        // Runtime guard for callers that ignore the annotation. Each refusal below posts its own
        // handler helper and returns without touching recorders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SendBirdCall.runOnThreadOption(startRecordingUnsupported(handler))

            return
        }

        // Recording needs media to have connected at least once.
        if (!isIceConnectedOnce) {
            SendBirdCall.runOnThreadOption(startRecordingNotConnected(handler))

            return
        }

        // Only one recording may run at a time.
        if (recorders.any { it.state == Recorder.State.RECORDING }) {
            SendBirdCall.runOnThreadOption(startRecordingAlreadyRecording(handler))

            return
        }

        // Recording types that need video are refused on audio calls.
        if (options.recordingType.isVideoCallRequired() && !isVideoCall) {
            SendBirdCall.runOnThreadOption(startRecordingVideoRequired(handler))

            return
        }

        // The callId is needed both by the recorder and by the status request.
        val callId = callId ?: run {
            SendBirdCall.runOnThreadOption(startRecordingFailure(handler))

            return
        }

        try {
            // The recorder is stored and announced to the server as RECORDING before the handler
            // hears of success.
            val recorder = peerConnectionClient?.startRecording(callId, options, recordingListener)
            if (recorder != null) {
                recorders.add(recorder)
                val request = RecordingStatusRequest(callId, recorder.recordingId, recorder.recordingOptions.recordingType, RecordingStatus.RECORDING)
                commandSender.send(request, null)

                SendBirdCall.runOnThreadOption(startRecordingStarted(recorder, callId, this, options, handler))

                return
            }
        } catch (e: SendBirdException) {
            // A caught exception from the client goes to the handler with that error; a null
            // client or a null recorder falls through to the generic failure below.
            SendBirdCall.runOnThreadOption(startRecordingFailed(e, this, options, handler))

            return
        }
        SendBirdCall.runOnThreadOption(startRecordingFailure(handler))
    }

    /**
     * Stops recording a call.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun stopRecording(recordingId: String): Boolean {
        Logger.i("${tag()}stopRecording(recordingId: $recordingId)")
        // Returns false on old API levels and when no stored recorder has the given id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false
        }

        peerConnectionClient?.stopRecording()
        val recorder = recorders.find { it.recordingId == recordingId }

        // The matched recorder is stopped and the server is told NONE; a recorder that was already
        // stopped is stopped and reported again.
        return recorder?.let { r ->
            r.stop()
            val request = RecordingStatusRequest(r.callId, r.recordingId, r.recordingOptions.recordingType, RecordingStatus.NONE)
            commandSender.send(request, null)

            true
        } ?: false
    }

    /**
     * Sets [SendBirdVideoView] to display the [DirectCall] of the local user.
     *
     * @param videoView The [SendBirdVideoView] displays the [DirectCall] of the local user.
     */
    fun setLocalVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setLocalVideoView(videoView: $videoView)")
        // View binding is posted to the UI thread; if there is no client when it runs, nothing
        // happens.
        SendBirdCall.runOnUIThread { peerConnectionClient?.setLocalVideoView(videoView) }
    }

    /**
     * Sets [SendBirdVideoView] to display the DirectCall of the remote user.
     *
     * @param videoView The [SendBirdVideoView] displays the [DirectCall] of the remote user.
     */
    fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setRemoteVideoView(videoView: $videoView)")
        SendBirdCall.runOnUIThread { peerConnectionClient?.setRemoteVideoView(videoView) }
    }

    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")

        // Without a callId the request cannot be addressed, so the handler goes to
        // updateCustomItemsNoCallId and nothing is sent.
        val callId = callId ?: run {
            SendBirdCall.runOnThreadOption(updateCustomItemsNoCallId(handler))

            return
        }

        val request = UpdateCustomItemsRequest(callId, customItems)
        // This method leaves _customItems unchanged; the reply is handled by
        // updateCustomItemsCompletion.
        commandSender.send(request, updateCustomItemsCompletion(this, handler))
    }

    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")

        val callId = callId ?: run {
            SendBirdCall.runOnThreadOption(deleteCustomItemsNoCallId(handler))

            return
        }

        // deleteAllCustomItems reaches this method with a null key set, which is sent as is.
        val request = DeleteCustomItemsRequest(callId, customItemKeys)
        commandSender.send(request, deleteCustomItemsCompletion(this, handler))
    }

    fun deleteAllCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteAllCustomItems(handler: $handler)")

        deleteCustomItems(null, handler)
    }

    /**
     * Captures the view of your viewpoint as an image.
     *
     * @param handler The callback for the request.
     */
    fun captureLocalVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureLocalVideoView(handler: $handler)")
        captureVideoView(true, handler)
    }

    /**
     * Captures the view of the other party as an image.
     *
     * @param handler The callback for the request.
     */
    fun captureRemoteVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureRemoteVideoView(handler: $handler)")
        captureVideoView(false, handler)
    }

    private fun captureVideoView(isLocalView: Boolean, completionHandler: CaptureVideoViewHandler?) {
        // Capture in either direction needs a video call.
        if (!isVideoCall) {
            SendBirdCall.runOnThreadOption(captureVideoViewNotVideoCall(completionHandler))

            return
        }

        // Local capture works before connection; remote capture needs ICE to have connected at
        // least once.
        if (!isLocalView && !isIceConnectedOnce) {
            SendBirdCall.runOnThreadOption(captureVideoViewNotConnected(completionHandler))

            return
        }

        peerConnectionClient?.captureVideoView(isLocalView, completionHandler)
    }

    internal fun dial(currentUser: User, params: DialParams, dialHandler: DialHandler?) {
        Logger.d("[DirectCall] dial()")

        // isVideoCall is set before the local video flag below, because that setter ANDs with it.
        this.isVideoCall = params.isVideoCall
        this.amICallee = false
        this.myRole = DirectCallUserRole.CALLER
        this.callOptions = params.callOptions
        // Entries with null values are dropped, so {a: "1", b: null} becomes {a: "1"}.
        this._customItems = params.customItems?.filterValues { it != null }?.mapValues { it.value!! }?.toMutableMap()

        this.caller = DirectCallUser(currentUser, DirectCallUserRole.CALLER)
        // Only the callee's id is known at this point; the other user fields stay null.
        this.callee = DirectCallUser(User(params.calleeId, null, null, null, false), DirectCallUserRole.CALLEE)

        this.isLocalVideoEnabled = params.callOptions.videoEnabled
        this.isLocalAudioEnabled = params.callOptions.audioEnabled

        // The idle state receives the callee id and the handler, and onCreate starts it straight
        // away.
        this.stateManager = DirectCallStateManager(this, DirectCallIdleState(params.calleeId, dialHandler))
        this.stateManager.onCreate()

        // Only the first dial on this object sets the start time.
        if (pddStartTime == null) {
            pddStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Stores the time from dial to the first call of this method. For example, a dial at 10000 ms
     * and a call at 12500 ms store 2500. It does nothing for calls not dialed here, and later
     * calls keep the first value.
     */
    internal fun setPostDelayDuration() {
        val pddStartTime = pddStartTime ?: return

        if (callSummary.pdd == null) {
            callSummary.pdd = (System.currentTimeMillis() - pddStartTime).toInt()
            Logger.d("[DirectCall] setPostDelayDuration() pdd: => ${callSummary.pdd}")
        }
    }

    /**
     * The first write wins, so the earliest setup start is kept.
     */
    internal fun setStartTimeForSetUpTime() {
        Logger.d("[DirectCall] setStartTimeForSetUpTime()")
        if (callSetupStartTime == null) {
            callSetupStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Works like setPostDelayDuration: with no start time it does nothing, and the first value is
     * kept. For example, a start at 20000 and a clock of 21200 store 1200.
     */
    internal fun setSetupTime() {
        val callSetupStartTime = this.callSetupStartTime ?: return

        if (callSummary.setupTime == null) {
            callSummary.setupTime = (System.currentTimeMillis() - callSetupStartTime).toInt()
            Logger.d("[DirectCall] setSetupTime() setupTime: => ${callSummary.setupTime}")
        }
    }

    internal fun increaseReconnectionCount() {
        // A null count becomes 1 and any other value is incremented, so three calls give 1, 2 and
        // 3.
        callSummary.reconnectionCount = callSummary.reconnectionCount?.plus(1) ?: 1
        Logger.d("[DirectCall] addReconnectionCount() reconnectionCount: => ${callSummary.reconnectionCount}")
    }

    internal fun onDialReceived(command: DialPushCommand) {
        Logger.d("[DirectCall] onDialReceived()")
        // Callee-side setup: the media type, users and custom items all come from the server's
        // dial push.
        this.isVideoCall = command.isVideoCall
        this.amICallee = true
        this.myRole = DirectCallUserRole.CALLEE
        this.caller = command.caller
        this.callee = command.callee
        this._customItems = command.customItems?.toMutableMap()
        // The remote flags come from the push's constraints, which may dispatch change events
        // through their setters.
        this.setRemoteConstraints(command.constraints)

        // The ringing state receives the TURN credential carried by the push.
        this.stateManager = DirectCallStateManager(this, DirectCallRingingState(command.turnCredential))
        this.stateManager.onCreate()

        val deliveryInfo = command.deliveryInfo
        val token = command.shortLivedToken
        // The ringing acknowledgement is sent only when both the delivery info and the token are
        // present, and sendRingingAck also needs a callId.
        if (deliveryInfo != null && token != null) {
            sendRingingAck(deliveryInfo, token)
        }
    }

    internal fun onCancelReceivedWithoutCall(command: CancelPushCommand) {
        Logger.d("[DirectCall] onCancelReceivedWithoutCall()")
        // When present, the ended log supplies the media type and users; setEndedCall then copies
        // the users again, and clears them if the log is null.
        command.endedCallLog?.also { endedCallLog ->
            this.isVideoCall = endedCallLog.isVideoCall
            this.caller = endedCallLog.caller
            this.callee = endedCallLog.callee
        }
        this.setEndedCall(DirectCallEndResult.CANCELED, command.endedCallLog)

        // The role fields are set before the canceled state is created and started.
        this.amICallee = true
        this.myRole = DirectCallUserRole.CALLEE

        this.stateManager = DirectCallStateManager(this, DirectCallCanceledState())
        this.stateManager.onCreate()
    }

    internal fun sendPendingStatusRequests() {
        // Nothing is sent without callOptions; otherwise the option flags and the current callId
        // go to pendingStatusRequests.
        callOptions?.also {
            pendingStatusRequests.send(commandSender, callId, it.videoEnabled, it.audioEnabled)
        }
    }

    /**
     * Called from init, so the sound manager is initialised before any state manager exists.
     */
    private fun initSoundManager() {
        soundManager.init()
    }

    internal fun playSound(soundType: SendBirdCall.SoundType) {
        soundManager.playSound(soundType)
    }

    internal fun stopSound(soundType: SendBirdCall.SoundType) {
        soundManager.stopSound(soundType)
    }

    internal fun releaseSoundManager() {
        soundManager.release()
    }

    /**
     * Also called by setLocalEndedCall for calls that never started.
     */
    internal fun updateStartedAt() {
        Logger.d("${tag()}updateStartedAt()")
        startedAt = System.currentTimeMillis()
    }

    /**
     * For example, startedAt 5000 and endedAt 65000 store a duration of 60000. If the call never
     * started, duration keeps its earlier value.
     */
    internal fun updateEndedAt() {
        endedAt = System.currentTimeMillis()
        if (startedAt > 0) {
            duration = maxOf((endedAt - startedAt), 0)
        }
        Logger.d("${tag()}updateEndedAt() => duration: $duration")
    }

    internal fun startAliveTimer() {
        Logger.d("${tag()}startAliveTimer($ALIVE_INTERVAL)")

        // A cancelled java.util.Timer cannot schedule again, so every start needs a fresh Timer.
        // The one it replaces is cancelled first, so its thread does not live on.
        aliveTimer.cancel()
        aliveTimer = Timer()
        aliveTimer.schedule(object : TimerTask() {
            override fun run() {
                // The task runs on the timer's thread and skips the send while callId is null, but
                // keeps running.
                callId?.also { id ->
                    val request = AliveRequest(id)
                    commandSender.send(request, null)
                }
            }
        }, 0, ALIVE_INTERVAL)
    }

    internal fun stopAliveTimer() {
        Logger.d("${tag()}stopAliveTimer()")
        // cancel stops all future runs; a later startAliveTimer builds a new Timer.
        aliveTimer.cancel()
    }

    internal fun sendDialRequest(calleeId: String) {
        Logger.d("${tag()}sendDialRequest(calleeId: $calleeId)")
        // Nothing is sent while callOptions is null.
        callOptions?.also { options ->
            val dialRequest = DialRequest(
                calleeId,
                isVideoCall,
                options.audioEnabled,
                options.videoEnabled,
                _customItems,
            )
            // A failed send is turned into an empty DialResponse carrying the error, so the state
            // manager handles success and failure through the same entry point.
            commandSender.send(dialRequest) { command, e ->
                if (command == null || e != null) {
                    stateManager.handleReceivedCommand(DialResponse(), e)
                } else {
                    stateManager.handleReceivedCommand(command)
                }
            }
        }
    }

    internal fun sendRingingAck(deliveryInfo: DeliveryInfo, token: String) {
        callId?.also { id ->
            commandSender.send(DialReceivedRequest(id, deliveryInfo, token), null)
        }
    }

    internal fun sendAcceptRequest() {
        Logger.d("${tag()}sendAcceptRequest()")
        // Needs both callOptions and a callId; otherwise nothing is sent.
        callOptions?.also { options ->
            callId?.also { callId ->
                val request = AcceptRequest(
                    callId,
                    options.audioEnabled,
                    options.videoEnabled,
                )
                // The media flags come from callOptions, not from the current mute state.
                commandSender.send(request, sendAcceptRequestCompletion(options, this))
            }
        }
    }

    internal fun sendCallSummaryRequest() {
        Logger.d("${tag()}sendCallSummaryRequest()")
        // Sends callSummary with whatever values have been collected so far.
        commandSender.send(CallSummaryRequest(callSummary), null)
    }

    internal fun sendBaseEndRequest(request: BaseEndRequest) {
        Logger.d("${tag()}sendBaseEndRequest() ${request.javaClass.simpleName}")
        // The call is marked ended locally before any reply, so isEnded is true even if the send
        // fails.
        setLocalEndedCall(request.endResult)
        commandSender.send(request) { command, e ->
            if (command == null || e != null) {
                // A failed send is matched to the empty response of the same request type and
                // handed over with the error; a request type not listed gives null, and the state
                // manager hears nothing.
                val response: Response? = when (request) {
                    is CancelRequest -> CancelResponse()
                    is DeclineRequest -> DeclineResponse()
                    is NoAnswerRequest -> NoAnswerResponse()
                    is EndRequest -> EndResponse()
                    is UnknownEndRequest -> UnknownEndResponse()
                    is TimeoutRequest -> TimeoutResponse()
                    is ConnectionLostRequest -> ConnectionLostResponse()
                    else -> null
                }
                response?.also {
                    stateManager.handleReceivedCommand(it, e)
                }
            } else {
                stateManager.handleReceivedCommand(command)
            }
        }
    }

    internal fun createOffer(iceRestart: Boolean) {
        Logger.d("${tag()}createOffer(isIceRestart: $iceRestart)")
        // Only the caller creates offers.
        if (!amICallee) {
            peerConnectionClient?.peerConnection?.createOffer(iceRestart)
        }
    }

    internal fun createAnswer() {
        Logger.d("${tag()}createAnswer()")
        // Only the callee creates answers.
        if (amICallee) {
            peerConnectionClient?.peerConnection?.createAnswer()
        }
    }

    internal fun setRemoteDescription(type: SessionDescription.Type, sdp: String?) {
        Logger.d("${tag()}setRemoteDescription(type: ${type.canonicalForm()})")
        // A null or empty sdp, or a missing client, returns without building a description.
        if (sdp.isNullOrEmpty() || peerConnectionClient == null) {
            return
        }
        val description = SessionDescription(type, sdp)
        peerConnectionClient?.peerConnection?.setRemoteDescription(description)
    }

    internal fun onDialFailed() {
        Logger.d("${tag()}onDialFailed()")
        // Same sequence as abort, with DIAL_FAILED as the result.
        setLocalEndedCall(DirectCallEndResult.DIAL_FAILED)
        close()
    }

    internal fun abort() {
        Logger.d("${tag()}abort()")
        setLocalEndedCall(DirectCallEndResult.CANCELED)
        close()
    }

    internal fun close() {
        Logger.d("${tag()}close()")
        // Peer connection teardown comes first; then each recorder still recording is stopped and
        // reported to the server as NONE.
        closePeerConnectionClient()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorders.filter { it.state == Recorder.State.RECORDING }.forEach {
                it.stop()
                commandSender.send(RecordingStatusRequest(it.callId, it.recordingId, it.recordingOptions.recordingType, RecordingStatus.NONE), null)
            }
        }
    }

    /**
     * Overwrites both users directly, including with nulls.
     */
    internal fun setCallUser(caller: DirectCallUser?, callee: DirectCallUser?) {
        this.caller = caller
        this.callee = callee
    }

    internal fun addRemoteIceCandidate(candidate: IceCandidate) {
        peerConnectionClient?.peerConnection?.addRemoteIceCandidate(candidate)
    }

    internal fun removeRemoteIceCandidates(candidates: Array<IceCandidate>) {
        peerConnectionClient?.peerConnection?.removeRemoteIceCandidates(candidates)
    }

    internal fun startStatsTimer(isReconnected: Boolean) {
        // Cancels any running timer first.
        stopStatsTimer()
        statsTimer = Timer()
        // The interval is in seconds and the first run is immediate; for example,
        // statsMeasureInterval 5 gives a period of 5000 ms, computed as a Long.
        statsTimer?.schedule(statsTimerTask(this, isReconnected), 0, statsMeasureInterval * 1000L)
    }

    internal fun stopStatsTimer() {
        statsTimer?.also {
            it.cancel()
            statsTimer = null
        }
    }

    internal fun dispatchEvent(type: DirectCallEventType) {
        dispatchEvent(type, null)
    }

    private fun dispatchEvent(type: DirectCallEventType, customItemKeys: List<String>?) {
        Logger.d("${tag()}dispatchEvent(type: $type), mListener = $listener")

        // The first pass feeds the internal hooks: RINGING stops here, while ENDED continues to
        // the app listener.
        when (type) {
            DirectCallEventType.RINGING -> {
                ringingListener?.invoke(this)
                return
            }
            DirectCallEventType.ENDED -> {
                endListener?.invoke(this)
            }
            else -> {}
        }
        // Each app callback is posted through runOnThreadOption, so it may run after the state it
        // reports has changed again.
        when (type) {
            DirectCallEventType.ESTABLISHED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onEstablished()")
                    listener?.onEstablished(this)
                }
            }
            DirectCallEventType.CONNECTED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onConnected()")
                    listener?.onConnected(this)
                }
            }
            DirectCallEventType.RECONNECTING -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onReconnecting()")
                    listener?.onReconnecting(this)
                }
            }
            DirectCallEventType.RECONNECTED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onReconnected()")
                    listener?.onReconnected(this)
                }
            }
            DirectCallEventType.ENDED -> {
                SendBirdCall.runOnThreadOption {
                    // The result name is upper-cased with the default locale for the log line.
                    val result = endResult.toString().uppercase(Locale.getDefault())
                    val msg = "${tag()}onEnded() => $result"
                    // Failure results log as errors, timeouts as warnings and the rest as info.
                    when (endResult) {
                        DirectCallEndResult.CONNECTION_LOST,
                        DirectCallEndResult.UNKNOWN,
                        DirectCallEndResult.DIAL_FAILED,
                        DirectCallEndResult.ACCEPT_FAILED,
                        -> Logger.e(msg)
                        DirectCallEndResult.TIMED_OUT -> Logger.w(msg)
                        else -> Logger.i(msg)
                    }
                    listener?.onEnded(this)
                }
            }
            DirectCallEventType.UPDATE_CUSTOM_ITEMS -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onCustomItemsUpdated()")
                    // Custom item and media setting events are dropped if the call has ended by
                    // the time they run; recording status changes are delivered regardless.
                    if (isOngoing) {
                        listener?.onCustomItemsUpdated(this, customItemKeys ?: emptyList())
                    }
                }
            }
            DirectCallEventType.DELETE_CUSTOM_ITEMS -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onCustomItemsDeleted()")
                    if (isOngoing) {
                        listener?.onCustomItemsDeleted(this, customItemKeys ?: emptyList())
                    }
                }
            }
            DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteVideoSettingsChanged(isEnabled: $isRemoteVideoEnabled)")
                    if (isOngoing) {
                        listener?.onRemoteVideoSettingsChanged(this)
                    }
                }
            }
            DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onLocalVideoSettingsChanged(isEnabled: $isLocalVideoEnabled)")
                    if (isOngoing) {
                        listener?.onLocalVideoSettingsChanged(this)
                    }
                }
            }
            DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteAudioSettingsChanged(isEnabled: $isRemoteAudioEnabled)")
                    if (isOngoing) {
                        listener?.onRemoteAudioSettingsChanged(this)
                    }
                }
            }
            DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteRecordingStatusChanged(remoteRecordingStatus: $remoteRecordingStatus)")
                    listener?.onRemoteRecordingStatusChanged(this)
                }
            }
            else -> {
                throw NotImplementedError()
            }
        }
    }

    internal fun sendOfferRequest(sdp: String) {
        Logger.d("${tag()}sendOfferRequest()")
        // Nothing is sent without a callId.
        callId?.also { id ->
            commandSender.send(OfferRequest(id, sdp), null)
        }
    }

    internal fun sendAnswerRequest(sdp: String) {
        Logger.d("${tag()}sendAnswerRequest()")
        callId?.also { id ->
            commandSender.send(AnswerRequest(id, sdp), null)
        }
    }

    internal fun sendCandidateRequest(candidate: IceCandidate) {
        Logger.d("${tag()}sendCandidateRequest()")
        callId?.also { id ->
            val iceCandidate = Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)
            commandSender.send(CandidateRequest(id, iceCandidate), null)
        }
    }

    internal fun sendRemoveCandidatesRequest(candidates: Array<IceCandidate>) {
        Logger.d("${tag()}sendRemoveCandidatesRequest()")
        // Each candidate is converted first; the request goes out only when a callId is known.
        val iceCandidates = mutableListOf<Candidate>().apply {
            for (candidate in candidates) {
                add(Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid))
            }
        }
        callId?.also { id ->
            commandSender.send(RemoveCandidatesRequest(id, iceCandidates), null)
        }
    }

    internal fun setRemoteConstraints(constraints: Constraints?) {
        // Null constraints leave the flags untouched; each flag goes through its change-only
        // setter.
        constraints?.also {
            isRemoteAudioEnabled = it.audioConstraints
            isRemoteVideoEnabled = it.videoConstraints
        }
    }

    internal fun createPeerConnectionClient() {
        // Call options are applied right after the client is built, through a task posted to the
        // UI thread.
        peerConnectionClient = PeerConnectionClient.create(context, isVideoCall, peerConnectionEvents)
        setCallOptions()
    }

    internal fun setCallOptions() {
        // Posted to the UI thread; nothing is applied if callOptions or the client is null when
        // the task runs.
        SendBirdCall.runOnUIThread {
            callOptions?.also {
                peerConnectionClient?.setCallOptions(it)
            }
        }
    }

    internal fun getStats(callback: RTCStatsCollectorCallback?) {
        // Without a client, the callback receives null at once.
        peerConnectionClient?.also {
            it.peerConnection?.getStats(callback)
        } ?: callback?.onStatsDelivered(null)
    }

    internal fun startAudioManager() {
        // The audio manager task is posted to the UI thread.
        SendBirdCall.runOnUIThread(startAudioManagerTask(this))
    }

    /**
     * Each TURN URL becomes its own ICE server sharing the credential's user name and password. A
     * null credential or an empty URL list yields an empty list and leaves turnUrls as it was.
     */
    private fun createIceServers(turnCredential: TurnCredential?): MutableList<PeerConnection.IceServer> {
        val iceServers: MutableList<PeerConnection.IceServer> = ArrayList()

        turnCredential?.apply {
            val turnUserName = userName
            val turnPassword = password
            val urls = turnUrls
            if (urls.isNotEmpty()) {
                this@DirectCall.turnUrls = ArrayList(urls)
                for (url in this@DirectCall.turnUrls) {
                    iceServers.add(
                        PeerConnection.IceServer.builder(url)
                            .setUsername(turnUserName)
                            .setPassword(turnPassword)
                            .createIceServer()
                    )
                }
            }
        }

        return iceServers
    }

    internal fun setPeerConnectionClientConfiguration(turnCredential: TurnCredential?) {
        // The test switch overrides the policy; otherwise the credential's policy is used, with
        // ALL when there is no credential.
        val transportPolicy = if (TURN_ONLY_MODE_FOR_TEST) {
            TransportPolicy.RELAY
        } else {
            turnCredential?.transportPolicy ?: TransportPolicy.ALL
        }
        peerConnectionClient?.peerConnection?.setConfiguration(createIceServers(turnCredential), transportPolicy)
    }

    internal fun setLocalEndedCall(endResult: DirectCallEndResult) {
        Logger.d("${tag()}setLocalEndedCall(endResult: $endResult)")
        // endedBy is always the local user on this path.
        this.endResult = endResult
        this.endedBy = localUser

        // A call that never started gets startedAt set to now and endedAt equal to it, so the log
        // shows a call of zero length.
        if (startedAt == 0L) {
            updateStartedAt()
            endedAt = startedAt
            duration = 0
        }
        // The log is built only on the first local end; later calls change endResult and endedBy
        // but keep the first log.
        if (callLog == null) {
            callLog = DirectCallLog(
                callId,
                startedAt,
                endedAt,
                duration,
                myRole,
                endedBy?.userId ?: "",
                mutableListOf<DirectCallUser>().apply {
                    // Participants are listed callee first, then caller, and null users are
                    // skipped.
                    this@DirectCall.callee?.apply { add(this) }
                    this@DirectCall.caller?.apply { add(this) }
                },
                this@DirectCall.endResult,
                isVideoCall,
                _customItems,
                false,
            )
        }
    }

    internal fun setEndedCall(endResult: DirectCallEndResult, endedCallLog: DirectCallLog?) {
        Logger.d("${tag()}setEndedCall(endResult: $endResult, duration: ${endedCallLog?.duration})")
        // The server's log replaces the local one; a null log zeroes the duration and clears both
        // users.
        this.callLog = endedCallLog
        this.endResult = endResult
        this.endedBy = endedCallLog?.endedBy
        this.duration = endedCallLog?.duration ?: 0L
        this.caller = endedCallLog?.caller
        this.callee = endedCallLog?.callee
    }

    private fun closePeerConnectionClient() {
        // Without a client, the state manager is told it is closed at once; with one, close is
        // posted to the UI thread.
        if (peerConnectionClient != null) {
            Logger.d("${tag()}closePeerConnectionClient()")
            SendBirdCall.runOnUIThread {
                peerConnectionClient?.close()
            }
        } else {
            stateManager.onClosed()
        }
    }

    private fun applyCustomItemSnapshot(snapshot: CustomItemSnapshot?) {
        if (snapshot == null) return

        Logger.d("[DirectCall] applyCustomItemSnapshot() current custom item: $_customItems, snapshot: ${snapshot.customItems}")

        // Equal or older snapshots are ignored; with a last value of 200, a snapshot stamped 200
        // is skipped.
        if (customItemsLastAffectedAt >= snapshot.affectedAt) {
            Logger.d("[DirectCall] applyCustomItemSnapshot() current custom item is up to date.")

            return
        }

        // Current items {a:1, b:2} and a snapshot {a:1, b:3, c:4} give updated [b, c] and no
        // deletions; a snapshot {a:1} gives deleted [b].
        val newItems = snapshot.customItems ?: emptyMap()
        val updated = mutableListOf<String>()
        val newKeySet = newItems.keys
        // keys left over after the loop are the deleted ones
        val deleted = customItems.keys.toMutableSet().apply {
            for (key in newKeySet) {
                if (contains(key)) {
                    val newValue = newItems[key]
                    val currentValue = customItems[key]
                    // TextUtils.equals treats two nulls as equal, so a change only counts when the
                    // values really differ.
                    if (!TextUtils.equals(newValue, currentValue)) {
                        updated.add(key)
                    }
                    remove(key)
                } else {
                    updated.add(key)
                }
            }
        }.toList()
        // The new items are stored before the events are dispatched, so listeners read the new
        // map.
        setCustomItems(newItems, snapshot.affectedAt)

        if (updated.isNotEmpty()) {
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updated)
        }
        if (deleted.isNotEmpty()) {
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deleted)
        }
    }

    internal fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long) {
        // Only strictly older changes are rejected; an equal timestamp is applied, unlike the
        // snapshot check, which skips equal ones.
        if (customItemsLastAffectedAt > affectedAt) return

        // A null map clears the items.
        _customItems = customItems?.toMutableMap()
        customItemsLastAffectedAt = affectedAt
    }

    /**
     * The callee tag leaves out the callId.
     */
    internal fun tag(): String = if (amICallee) {
        "[DirectCall][Callee] "
    } else {
        "[DirectCall][Caller][$callId] "
    }

    internal fun onSnapshotReceived(snapshot: DirectCallSnapshot?) {
        if (snapshot == null) return

        // Brings all remote-side state in line with the snapshot; each flag goes through its
        // change-only setter.
        isRemoteAudioEnabled = snapshot.isAudioEnabled
        isRemoteVideoEnabled = snapshot.isVideoEnabled
        applyCustomItemSnapshot(snapshot.customItemSnapshot)
        // The presence of any recording snapshot counts as RECORDING.
        remoteRecordingStatus = if (snapshot.recordingSnapshot != null) RecordingStatus.RECORDING else RecordingStatus.NONE
    }

    internal fun onEvent(command: Command) {
        Logger.d("${tag()}onEvent(command: ${command.javaClass.simpleName})")
        // Remote media and recording pushes update their flags; the remaining cases below either
        // update custom items or go to the state manager.
        when (command) {
            is VideoStatusPushCommand -> {
                isRemoteVideoEnabled = command.isEnabled
            }
            is AudioStatusPushCommand -> {
                isRemoteAudioEnabled = command.isEnabled
            }
            is RecordingStatusPushCommand -> {
                remoteRecordingStatus = command.recordingStatus
            }
            is UpdateCustomItemsPushCommand -> {
                // Needs both the full item map and the list of changed keys; the map is stored
                // through setCustomItems.
                if (command.customItems != null && command.updatedKeys != null) {
                    setCustomItems(command.customItems, command.affectedAt)
                    dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, command.updatedKeys)
                }
            }
            is DeleteCustomItemsPushCommand -> {
                // Uses the same requirement for deletions: both the full item map and the deleted
                // keys.
                if (command.customItems != null && command.deletedKeys != null) {
                    setCustomItems(command.customItems, command.affectedAt)
                    dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, command.deletedKeys)
                }
            }
            is OtherDeviceDeclinedPushCommand -> {
                // A decline on another device is passed to the state manager as the response it
                // wraps.
                stateManager.handleReceivedCommand(command.declineResponse)
            }
            else -> {
                // Any other command goes to the state manager unchanged.
                stateManager.handleReceivedCommand(command)
            }
        }
    }

    fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
        SendBirdCall.runOnThreadOption {
            Logger.i("${tag()}onAudioDeviceChanged(currentAudioDevice: $currentAudioDevice, availableAudioDevices: $availableAudioDevices)")
            // The set is copied into a mutable set for the listener.
            listener?.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices.toMutableSet())
        }
    }

    @VisibleForTesting
    internal fun setStateTimerDelay(delayMillis: Long) {
        stateManager.stopStateTimer()
        stateManager.startStateTimer(delayMillis)
    }

    @VisibleForTesting
    internal fun acceptWithoutSendingAcceptRequest() {
        // Moves straight to the accepting state with null, without sending an accept request.
        stateManager.changeState(DirectCallAcceptingState(null))
    }

    @VisibleForTesting
    internal fun setCustomVideoCapturer(videoCapturer: VideoCapturer?) {
        peerConnectionClient?.setCustomVideoCapturer(videoCapturer)
    }

    /**
     * A new events object is built on every read; createPeerConnectionClient reads it once per
     * client.
     */
    @VisibleForTesting
    internal val peerConnectionEvents: PeerConnectionEvents
        get() = DirectCallPeerConnectionEvents(this)

    /**
     * Event kinds routed by dispatchEvent: RINGING goes only to ringingListener, ENDED goes to
     * both endListener and the app listener, and the rest go only to the app listener.
     */
    internal enum class DirectCallEventType {
        ESTABLISHED,
        CONNECTED,
        RECONNECTING,
        RECONNECTED,
        ENDED,
        RINGING,
        UPDATE_CUSTOM_ITEMS,
        DELETE_CUSTOM_ITEMS,
        REMOTE_VIDEO_SETTINGS_CHANGED,
        LOCAL_VIDEO_SETTINGS_CHANGED,
        REMOTE_AUDIO_SETTINGS_CHANGED,
        REMOTE_RECORDING_STATUS_CHANGED,
    }
}
