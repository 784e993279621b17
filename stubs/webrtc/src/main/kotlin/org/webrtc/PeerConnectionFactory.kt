// Stand-in for the Android WebRTC library (org.webrtc.PeerConnectionFactory).
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(private val audioDeviceModule: JavaAudioDeviceModule?) {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: JavaAudioDeviceModule?) = apply { this.audioDeviceModule = audioDeviceModule }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(audioDeviceModule)
        }
    }

    /**
     * After dispose the library throws IllegalStateException from each factory call; here only
     * createPeerConnection notices, returning null.
     */
    @Volatile private var disposed = false

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(rtcConfig, observer, audioDeviceModule)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, source)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
