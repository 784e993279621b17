// Stand-in for the Android WebRTC library (org.webrtc): frames, tracks, sources and capturers. There is no media
// device: a track passes on only the frames its source is fed through the capturer observer.
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The library's frame wraps a pixel buffer freed when the count reaches zero; this one holds only
 * sizes, so release frees nothing.
 */
class VideoFrame(val width: Int, val height: Int, val rotation: Int, val timestampNs: Long) {
    private val refCount = AtomicInteger(1)
    val rotatedWidth: Int get() = if (rotation % 180 == 0) width else height
    val rotatedHeight: Int get() = if (rotation % 180 == 0) height else width

    fun retain() {
        refCount.incrementAndGet()
    }

    fun release() {
        check(refCount.decrementAndGet() >= 0) { "release() called on an object with refcount < 1" }
    }
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
    fun isScreencast(): Boolean
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() {}

    companion object {
        /**
         * No thread or texture is made here, unlike the library, which starts a handler thread of
         * this name.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}

abstract class MediaStreamTrack internal constructor(private val id: String) {
    @Volatile private var enabled = true
    @Volatile protected var disposed = false

    fun id(): String = id
    abstract fun kind(): String
    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        if (disposed) return false
        enabled = enable
        return true
    }

    open fun dispose() {
        disposed = true
    }
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id) {
    override fun kind() = "audio"
}

class VideoSource internal constructor(val isScreencast: Boolean) {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    @Volatile var isCapturerRunning = false
        private set

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            isCapturerRunning = success
        }

        override fun onCapturerStopped() {
            isCapturerRunning = false
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            tracks.forEach { it.deliver(frame) }
        }
    }

    /**
     * Empty here, so frames reach the tracks unscaled and undropped, unlike the library, which
     * adapts them to this format.
     */
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) {}

    fun dispose() {
        tracks.clear()
    }
}

class VideoTrack internal constructor(id: String, source: VideoSource?) : MediaStreamTrack(id) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    init {
        source?.tracks?.add(this)
    }

    override fun kind() = "video"

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    internal fun deliver(frame: VideoFrame) {
        if (enabled() && !disposed) sinks.forEach { it.onFrame(frame) }
    }

    override fun dispose() {
        super.dispose()
        sinks.clear()
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}
