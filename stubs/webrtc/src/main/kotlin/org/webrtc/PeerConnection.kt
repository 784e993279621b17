// Stand-in for the Android WebRTC library (org.webrtc.PeerConnection). There is no network: SDP text is made from
// the tracks (one m= line per kind), one host candidate (or a relay one under a relay-only policy with a TURN
// server) is gathered after setLocalDescription, and ICE reports connected once both descriptions are set.
// Callbacks run on the connection's own signalling thread, in order.
package org.webrtc

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.random.Random
import org.webrtc.SessionDescription.Type
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnection internal constructor(
    private var config: RTCConfiguration,
    private val observer: Observer,
    private val audioDeviceModule: JavaAudioDeviceModule?
) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    /**
     * The library also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER; this stub never reaches
     * them, as nextState refuses PRANSWER and ROLLBACK descriptions.
     */
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String?) = apply { this.username = username ?: "" }
            fun setPassword(password: String?) = apply { this.password = password ?: "" }
            fun createIceServer() = IceServer(urls, username, password)
        }

        override fun toString() = "$urls [$username:$password]"

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(var iceServers: List<IceServer>) {
        var iceTransportsType = IceTransportsType.ALL
    }

    /**
     * The library's observer also declares stream, data-channel, renegotiation and
     * receiving-change callbacks that implementers must override; this one lacks them.
     */
    interface Observer {
        fun onSignalingChange(newState: SignalingState) {}
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceGatheringChange(newState: IceGatheringState) {}
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        /**
         * Takes only the receiver here; the library's onAddTrack also passes the receiver's
         * MediaStream array.
         */
        fun onAddTrack(receiver: RtpReceiver) {}
    }

    private val signalingThread = Executors.newSingleThreadExecutor { r -> Thread(r, "signaling_thread").apply { isDaemon = true } }
    private val localTracks = ArrayList<MediaStreamTrack>()
    private val receiverList = ArrayList<RtpReceiver>()
    private val localCandidates = ArrayList<IceCandidate>()
    private val remoteCandidates = ArrayList<IceCandidate>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sdpVersion = 1
    private var ufrag = token(4)
    private val pwd = token(24)
    private var gatheredUfrag: String? = null
    private var signalingState = SignalingState.STABLE
    private var iceState = IceConnectionState.NEW

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set
    val receivers: List<RtpReceiver> @Synchronized get() = receiverList.toList()

    /**
     * Returns nothing and keeps no sender here, whereas the library returns the RtpSender for the
     * added track.
     */
    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        localTracks.add(track)
    }

    @Synchronized
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (constraints.isTrue("IceRestart")) ufrag = token(4)
        val wanted = listOf("audio", "video").filter { kind ->
            localTracks.any { it.kind() == kind } || constraints.isTrue("OfferToReceive" + kind.replaceFirstChar { it.uppercase() })
        }
        val sdp = SessionDescription(Type.OFFER, makeSdp((kindsOf(localDescription) + wanted).distinct()))
        post { sdpObserver.onCreateSuccess(sdp) }
    }

    @Synchronized
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val remote = remoteDescription
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remote == null) {
            return post { sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.") }
        }
        val sdp = SessionDescription(Type.ANSWER, makeSdp(kindsOf(remote)))
        post { sdpObserver.onCreateSuccess(sdp) }
    }

    @Synchronized
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val next = nextState(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)
            ?: return post { sdpObserver.onSetFailure("Failed to set local ${sdp.type.canonicalForm()} sdp: Called in wrong state: $signalingState") }
        localDescription = sdp
        attribute(sdp, "ice-ufrag")?.let { ufrag = it }
        setSignalingState(next)
        post { sdpObserver.onSetSuccess() }
        gather()
        checkConnected()
    }

    @Synchronized
    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val type = sdp.type.canonicalForm()
        // Only the v=0 prefix is checked, while the library parses the whole SDP and rejects any
        // malformed line.
        if (sdp.description?.startsWith("v=0") != true) {
            return post { sdpObserver.onSetFailure("Failed to set remote $type sdp: SessionDescription is invalid.") }
        }
        val next = nextState(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)
            ?: return post { sdpObserver.onSetFailure("Failed to set remote $type sdp: Called in wrong state: $signalingState") }
        if (attribute(sdp, "ice-ufrag") != remoteDescription?.let { attribute(it, "ice-ufrag") }) remoteCandidates.clear()
        remoteDescription = sdp
        setSignalingState(next)
        val added = kindsOf(sdp).distinct().filter { kind -> receiverList.none { it.track().kind() == kind } }
            .map { kind -> RtpReceiver(if (kind == "audio") AudioTrack("remote_audio") else VideoTrack("remote_video", null)) }
        receiverList.addAll(added)
        post {
            added.forEach { observer.onAddTrack(it) }
            sdpObserver.onSetSuccess()
        }
        checkConnected()
    }

    /** False when there is no remote description yet or the candidate cannot be parsed. */
    @Synchronized
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false
        // Only the candidate: marker is looked for, whereas the library parses the candidate line
        // and rejects one it cannot read.
        if (candidate.sdp?.contains("candidate:") != true) return false
        remoteCandidates.add(candidate)
        return true
    }

    @Synchronized
    fun removeIceCandidates(candidates: Array<IceCandidate>): Boolean =
        signalingState != SignalingState.CLOSED && remoteCandidates.removeAll(candidates.toSet())

    @Synchronized
    fun setConfiguration(config: RTCConfiguration): Boolean {
        if (signalingState == SignalingState.CLOSED) return false
        this.config = config
        val removed = localCandidates.filter { !allowed(typeOf(it)) }
        localCandidates.removeAll(removed)
        if (removed.isNotEmpty()) post { observer.onIceCandidatesRemoved(removed.toTypedArray()) }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        val report = synchronized(this) { statsReport() }
        post { callback.onStatsDelivered(report) }
    }

    fun getStats(statsObserver: StatsObserver, track: MediaStreamTrack?): Boolean {
        val connected = synchronized(this) { iceState == IceConnectionState.CONNECTED }
        val report = StatsReport("Conn-0", "googCandidatePair", System.currentTimeMillis().toDouble(),
            arrayOf(StatsReport.Value("googActiveConnection", connected.toString())))
        post { statsObserver.onComplete(arrayOf(report)) }
        return true
    }

    fun iceConnectionState(): IceConnectionState = synchronized(this) { iceState }

    @Synchronized
    fun close() {
        if (signalingState == SignalingState.CLOSED) return
        setSignalingState(SignalingState.CLOSED)
        setIceState(IceConnectionState.CLOSED)
        // The library's close leaves the audio device module to its owner; this stub releases it
        // here, so recorded samples stop reaching the callback once closed.
        audioDeviceModule?.release()
        localTracks.clear()
        signalingThread.shutdown()
    }

    /**
     * Only closes here; the library's dispose also disposes its senders, receivers and
     * transceivers and frees the native connection.
     */
    fun dispose() = close()

    private fun post(task: () -> Unit) {
        try {
            signalingThread.execute(task)
        } catch (e: RejectedExecutionException) {
            // Closed: callbacks are no longer delivered.
        }
    }

    private fun nextState(type: Type, afterOffer: SignalingState, answersState: SignalingState): SignalingState? = when {
        type == Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == afterOffer) -> afterOffer
        type == Type.ANSWER && signalingState == answersState -> SignalingState.STABLE
        else -> null
    }

    private fun setSignalingState(state: SignalingState) {
        signalingState = state
        post { observer.onSignalingChange(state) }
    }

    private fun setIceState(state: IceConnectionState) {
        iceState = state
        val connectionState = when (state) {
            IceConnectionState.CHECKING -> PeerConnectionState.CONNECTING
            IceConnectionState.CONNECTED -> PeerConnectionState.CONNECTED
            IceConnectionState.CLOSED -> PeerConnectionState.CLOSED
            else -> null
        }
        post {
            observer.onIceConnectionChange(state)
            connectionState?.let { observer.onConnectionChange(it) }
        }
    }

    private fun checkConnected() {
        if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null) return
        setIceState(IceConnectionState.CHECKING)
        setIceState(IceConnectionState.CONNECTED)
        if (localTracks.any { it.kind() == "audio" }) audioDeviceModule?.startRecording()
    }

    private fun gather() {
        val current = ufrag
        if (current == gatheredUfrag || kindsOf(localDescription).isEmpty()) return
        gatheredUfrag = current
        localCandidates.clear()
        val port = Random.nextInt(49152, 65535)
        if (allowed("host")) {
            localCandidates.add(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $current"))
        }
        if (allowed("relay") && config.iceServers.any { server -> server.urls.any { it.startsWith("turn") } }) {
            localCandidates.add(IceCandidate("0", 0, "candidate:2 1 udp 41885439 127.0.0.1 ${port + 1} typ relay raddr 0.0.0.0 rport 0 generation 0 ufrag $current"))
        }
        val gathered = localCandidates.toList()
        post {
            observer.onIceGatheringChange(IceGatheringState.GATHERING)
            gathered.forEach { observer.onIceCandidate(it) }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
    }

    private fun allowed(candidateType: String) = when (config.iceTransportsType) {
        IceTransportsType.ALL -> true
        IceTransportsType.NOHOST -> candidateType != "host"
        IceTransportsType.RELAY -> candidateType == "relay"
        IceTransportsType.NONE -> false
    }

    private fun typeOf(candidate: IceCandidate) = candidate.sdp.split(' ').getOrElse(7) { "" }

    /**
     * Only the transport, the first local and remote candidates and their pair are reported, and
     * nothing before ICE connects; the library's report also holds peer-connection, codec, RTP and
     * certificate entries.
     */
    private fun statsReport(): RTCStatsReport {
        val timestampUs = System.currentTimeMillis() * 1000.0
        val stats = LinkedHashMap<String, RTCStats>()
        fun add(id: String, type: String, members: Map<String, Any>) {
            stats[id] = RTCStats(timestampUs, type, id, members)
        }
        val local = localCandidates.firstOrNull()
        if (iceState == IceConnectionState.CONNECTED && local != null) {
            val fields = local.sdp.split(' ')
            val localId = "RTCIceCandidate_" + fields[0].substringAfter(':')
            val pairId = "RTCIceCandidatePair_$localId"
            add("RTCTransport_0_1", "transport", mapOf("selectedCandidatePairId" to pairId, "dtlsState" to "connected"))
            val pair = mutableMapOf<String, Any>("localCandidateId" to localId, "state" to "succeeded")
            add(localId, "local-candidate", mapOf("networkType" to "ethernet", "ip" to fields[4],
                "port" to fields[5].toInt(), "protocol" to fields[2], "candidateType" to fields[7]))
            remoteCandidates.firstOrNull()?.let { remote ->
                val remoteFields = remote.sdp.split(' ')
                pair["remoteCandidateId"] = "RTCIceCandidate_r" + remoteFields[0].substringAfter(':')
                add(pair["remoteCandidateId"] as String, "remote-candidate", mapOf("ip" to remoteFields.getOrElse(4) { "" },
                    "port" to (remoteFields.getOrNull(5)?.toIntOrNull() ?: 0), "protocol" to remoteFields.getOrElse(2) { "" },
                    "candidateType" to remoteFields.getOrElse(7) { "" }))
            }
            add(pairId, "candidate-pair", pair)
        }
        return RTCStatsReport(timestampUs, stats)
    }

    private fun makeSdp(kinds: List<String>): String = buildString {
        append("v=0\r\no=- $sessionId ${sdpVersion++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if (kinds.isNotEmpty()) append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        kinds.forEachIndexed { mid, kind ->
            val codecs = if (kind == "audio") AUDIO_CODECS else VIDEO_CODECS
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${codecs.keys.joinToString(" ")}\r\n")
            append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=mid:$mid\r\n")
            append(if (localTracks.any { it.kind() == kind }) "a=sendrecv\r\n" else "a=recvonly\r\n")
            codecs.forEach { (pt, name) -> append("a=rtpmap:$pt $name\r\n") }
        }
    }

    private fun kindsOf(sdp: SessionDescription?): List<String> =
        sdp?.description.orEmpty().lines().filter { it.startsWith("m=") }.map { it.substring(2).substringBefore(' ') }

    private fun attribute(sdp: SessionDescription, name: String): String? =
        sdp.description.lines().firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')?.trim()

    private companion object {
        val AUDIO_CODECS = linkedMapOf(111 to "opus/48000/2", 103 to "ISAC/16000", 0 to "PCMU/8000")
        val VIDEO_CODECS = linkedMapOf(96 to "VP8/90000", 98 to "VP9/90000", 102 to "H264/90000")

        fun token(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[Random.nextInt(62)] }.joinToString("")
    }
}
