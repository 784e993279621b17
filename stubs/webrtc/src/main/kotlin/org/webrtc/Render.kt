// Stand-in for the Android WebRTC library (org.webrtc): EGL and rendering. There is no GL on a JVM: drawing is a
// no-op, but a renderer tracks the frames it is given and hands frame listeners a Bitmap of the rendered size.
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceView
import kotlin.math.max

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun createSurface(surface: Surface?) {}
    fun makeCurrent() {}
    fun swapBuffers() {}
    fun release() {}

    companion object {
        @JvmField val CONFIG_PLAIN = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038)
        @JvmField val CONFIG_RECORDABLE = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3142, 1, 0x3038)

        @JvmStatic
        fun create(): EglBase = EglBase()

        @JvmStatic
        fun create(sharedContext: Context?, configAttributes: IntArray): EglBase = EglBase()
    }
}

class RendererCommon private constructor() {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    interface GlDrawer {
        fun release()
    }
}

class GlRectDrawer : RendererCommon.GlDrawer {
    override fun release() {}
}

class VideoFrameDrawer {
    fun drawFrame(
        frame: VideoFrame,
        drawer: RendererCommon.GlDrawer?,
        additionalRenderMatrix: Matrix?,
        viewportX: Int,
        viewportY: Int,
        viewportWidth: Int,
        viewportHeight: Int
    ) {}

    fun release() {}
}

open class EglRenderer(protected val name: String) : VideoSink {
    fun interface FrameListener {
        fun onFrame(frame: Bitmap?)
    }

    private class ListenerAndScale(val listener: FrameListener, val scale: Float)

    private val frameListeners = ArrayList<ListenerAndScale>()
    private var initialized = false
    @Volatile var isMirrored = false
        private set

    @Synchronized
    fun init(sharedContext: EglBase.Context?, configAttributes: IntArray, drawer: RendererCommon.GlDrawer?) {
        initialized = true
    }

    @Synchronized
    fun release() {
        initialized = false
        frameListeners.clear()
    }

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }

    @Synchronized
    fun addFrameListener(listener: FrameListener, scale: Float) {
        frameListeners.add(ListenerAndScale(listener, scale))
    }

    @Synchronized
    fun removeFrameListener(listener: FrameListener) {
        frameListeners.removeAll { it.listener === listener }
    }

    override fun onFrame(frame: VideoFrame) {
        renderFrame(frame)
    }

    /** Renders [frame]; false when the renderer is not initialised. Each waiting frame listener is called once. */
    internal fun renderFrame(frame: VideoFrame): Boolean {
        val listeners = synchronized(this) {
            if (!initialized) return false
            frameListeners.toList().also { frameListeners.clear() }
        }
        for (l in listeners) {
            // Where the library hands a listener a null Bitmap for a scaled width or height of 0,
            // this stub clamps each side to at least 1.
            val w = max(1, (frame.rotatedWidth * l.scale).toInt())
            val h = max(1, (frame.rotatedHeight * l.scale).toInt())
            // The bitmap is blank, not the frame's pixels as the library draws them, and the
            // listener runs on the calling thread rather than a render thread.
            l.listener.onFrame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
        }
        return true
    }
}

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    private val eglRenderer = EglRenderer(javaClass.simpleName)
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var isFirstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        synchronized(this) {
            this.rendererEvents = rendererEvents
            isFirstFrameRendered = false
            rotatedFrameWidth = 0
            rotatedFrameHeight = 0
        }
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    fun release() = eglRenderer.release()

    fun setMirror(mirror: Boolean) = eglRenderer.setMirror(mirror)

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) = eglRenderer.addFrameListener(listener, scale)

    fun removeFrameListener(listener: EglRenderer.FrameListener) = eglRenderer.removeFrameListener(listener)

    override fun onFrame(frame: VideoFrame) {
        if (!eglRenderer.renderFrame(frame)) return
        val events = synchronized(this) {
            val first = !isFirstFrameRendered
            val resized = frame.rotatedWidth != rotatedFrameWidth || frame.rotatedHeight != rotatedFrameHeight
            isFirstFrameRendered = true
            rotatedFrameWidth = frame.rotatedWidth
            rotatedFrameHeight = frame.rotatedHeight
            Pair(first, resized)
        }
        if (events.second) rendererEvents?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
        if (events.first) rendererEvents?.onFirstFrameRendered()
    }
}
