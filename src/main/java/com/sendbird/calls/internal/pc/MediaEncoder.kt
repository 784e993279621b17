/*
 * Encodes WebRTC microphone samples to AAC and video frames to H.264 with MediaCodec, and hands
 * each encoded buffer and each output format change to a listener. Each instance owns one
 * HandlerThread, and codec startup, input queuing, frame rendering and output draining all run on
 * it. For video, onFrame retains a frame and posts it; the task draws it with EGL onto the codec's
 * input surface, drains output and swaps buffers. For audio, the codec is made lazily from the
 * first samples' channel count and sample rate. The shared isRunning flag stops new input after
 * release() or end of stream, and release() posts teardown behind the tasks already queued.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One instance serves one media type: the audio constructor builds no codec or EGL state, while
 * the video constructor configures the codec at once.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class MediaEncoder: JavaAudioDeviceModule.SamplesReadyCallback, VideoSink {
    companion object {
        @JvmStatic private val TAG = MediaEncoder::class.java.simpleName
        private const val AUDIO_MIME_TYPE: String = "audio/mp4a-latm" // advanced audio coding
        // H.264 is used here
        private const val VIDEO_MIME_TYPE: String = "video/avc"
        /**
         * These feed the video format: 24 frames per second with a key frame every 5 seconds, so
         * about 120 frames between key frames.
         */
        @JvmStatic private val FRAME_RATE = 24
        @JvmStatic private val IFRAME_INTERVAL = 5

        /**
         * No codec exists yet; it is created when the first audio samples arrive, since their
         * channel count and sample rate are needed.
         */
        internal fun createAudioEncoder(type: Type): MediaEncoder {
            return MediaEncoder(type)
        }

        /**
         * The codec is configured synchronously here and can throw SendBirdException, but it is
         * started later on the handler thread.
         */
        internal fun createVideoEncoder(
            type: Type,
            sharedContext: EglBase.Context,
            width: Int,
            height: Int
        ): MediaEncoder {
            return MediaEncoder(type, sharedContext, width, height)
        }
    }

    enum class Type {
        AUDIO,
        VIDEO
    }

    /**
     * Both callbacks run on the handler thread while listenerLock is held. The buffer and
     * bufferInfo are reused after onEncoded returns, so a listener that keeps the data must copy
     * it.
     */
    internal interface MediaEncoderListener {
        fun onEncoded(type: Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
        fun onFormatChanged(type: Type, mediaFormat: MediaFormat)
    }

    /**
     * Starts true. It is cleared by release() or by an end-of-stream flag seen while draining, and
     * once false nothing sets it back.
     */
    private val isRunning = AtomicBoolean(true)

    /**
     * Guards listener, so setListener from another thread never races a callback in progress.
     */
    private val listenerLock = Any()
    private var listener: MediaEncoderListener? = null

    /**
     * The random UUID keeps thread names distinct across instances; the thread is started in both
     * constructors and quit by release() or by a failed video setup.
     */
    private var handlerThread = HandlerThread(TAG + " " + UUID.randomUUID().toString())
    private lateinit var handler: Handler
    /**
     * Advanced only on the audio path, by the duration of each queued chunk.
     */
    private var presTime = 0L // presentation time, microseconds
    internal val type: Type
    private var encoder: MediaCodec? = null
    /**
     * A single BufferInfo is refilled by every dequeueOutputBuffer call and handed to the
     * listener.
     */
    private lateinit var bufferInfo: MediaCodec.BufferInfo

    // audio
    private var inputBuffers: Array<ByteBuffer>? = null
    /**
     * Both media types use this array; it is refreshed whenever the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private var outputBuffers: Array<ByteBuffer>? = null

    // video
    private var sharedContext: EglBase.Context? = null
    /**
     * Used both for the codec format and as the viewport that each frame is drawn into.
     */
    private var width = 0
    private var height = 0
    private var eglBase: EglBase? = null
    private var surface: Surface? = null
    private var drawer: GlRectDrawer? = null
    private var frameDrawer: VideoFrameDrawer? = null

    private constructor(type: Type) {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()
        this.type = type
    }

    /**
     * frameDrawer must exist before initVideoEncoder, since frames may be posted as soon as
     * construction returns.
     */
    private constructor(type: Type, sharedContext: EglBase.Context, width: Int, height: Int) {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()
        this.type = type
        this.sharedContext = sharedContext
        this.width = width
        this.height = height
        frameDrawer = VideoFrameDrawer()
        initVideoEncoder()
    }

    internal fun setListener(listener: MediaEncoderListener) {
        synchronized(listenerLock) {
            this.listener = listener
        }
    }

    /**
     * Configuration runs on the calling thread, so a failure reaches the caller. Creating the EGL
     * surface and starting the codec are posted, so the GL context becomes current on the same
     * thread that later renders frames.
     */
    private fun initVideoEncoder() {
        Log.e("devtrace", "initVideoEncoder()")
        // Diagnostic only: on API 21 and later it logs every codec and its MIME types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val codecInfos = MediaCodecList(
                MediaCodecList.ALL_CODECS
            ).codecInfos
            codecInfos.forEach {
                val name = it.name
                val supportedTypes = it.supportedTypes
                Log.e("devtrace", "$name supportedTypes: ${supportedTypes.joinToString()}")
            }
        }

        val format = MediaFormat.createVideoFormat(
            VIDEO_MIME_TYPE, width, height
        ).apply {
            // Surface input means the codec takes frames from createInputSurface, not from byte
            // buffers, so the video path never uses inputBuffers.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            // 3,000,000 bits per second.
            setInteger(MediaFormat.KEY_BIT_RATE, 3_000_000) // bps
            setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        }
        try {
            Log.e("devtrace", "createEncoderByType()")
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE)
            Log.e("devtrace", "configure()")
            encoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            Log.e("devtrace", "configure() end")

            // The handler runs tasks in order, and this task is posted from the constructor, so it
            // runs before any frame that onFrame posts.
            handler.post(object : Runnable {
                override fun run() {
                    // A recordable config is needed for an EGL window surface backed by a
                    // MediaCodec input surface.
                    eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE)
                    surface = encoder?.createInputSurface()
                    eglBase?.createSurface(surface)
                    eglBase?.makeCurrent()
                    drawer = GlRectDrawer()
                    // createInputSurface must come after configure and before start, which is the
                    // order kept here.
                    encoder?.start()
                    outputBuffers = encoder?.outputBuffers
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // A codec that could not be set up is let go, and the recording fails to start.
            encoder?.release()
            // The thread quits before the exception propagates, so the posted setup task may never
            // run.
            handlerThread.quit()
            throw SendBirdException.getSendBirdException(1800614)
        }
    }

    /**
     * Runs under the object's monitor from the samples callback. If createEncoderByType throws
     * IOException, encoder stays null and the next callback tries again.
     */
    private fun initAudioEncoder(channelCount: Int, sampleRate: Int) {
        Logger.d("[$TAG] initAudioEncoder(channelCount: $channelCount, sampleRate: $sampleRate)")
        try {
            encoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            val format = MediaFormat()
            format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            // 64 * 1024 = 65,536 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024)
            format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            )
            encoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder?.start()
            // Captured once after start; the posted input tasks index into this array.
            inputBuffers = encoder?.inputBuffers
            outputBuffers = encoder?.outputBuffers
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing isRunning first stops onFrame and the samples callback from posting more work.
     * Teardown runs on the handler thread after queued tasks, and completionHandler is called on
     * that thread.
     */
    internal fun release(
        completionHandler: () -> Unit
    ) {
        Logger.d("[$TAG] type: $type, release()")
        isRunning.set(false)
        handler.post(object : Runnable {
            override fun run() {
                // Holding the lock, so an audio codec being created on the audio thread is
                // released here and none is created after.
                synchronized(this@MediaEncoder) {
                    encoder?.stop()
                    encoder?.release()
                }
                // GL objects are released on the thread where the context was made current, after
                // the codec is gone.
                drawer?.release()
                frameDrawer?.release()
                eglBase?.release()
                surface?.release()
                handlerThread.quit()
                Logger.d("[$TAG] type: $type, release() finished.")
                completionHandler()
            }
        })
    }

    /**
     * Must run on the handler thread, where eglBase is current. Draining before swapBuffers
     * collects output from earlier frames; the swap then submits this drawn frame to the codec.
     */
    fun renderFrameOnRenderThread(frame: VideoFrame) {
        // 1. Render frame.
        frameDrawer?.drawFrame(
            frame, drawer,
            null,
            0, 0,
            width, height
        )
        // Balances the retain in onFrame once drawing is done.
        frame.release()

        // 2. Drain video.
        drainVideo()

        // 3. Swap buffers
        eglBase?.swapBuffers()
    }

    /**
     * Loops until a 10 ms wait returns no output, a buffer is missing, end of stream arrives, an
     * exception is thrown, or isRunning goes false.
     */
    private fun drainVideo() {
        encoder ?: return

        while (isRunning.get()) {
            val encoderStatus = encoder!!.dequeueOutputBuffer(bufferInfo, 10000/* wait time */)
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder!!.outputBuffers
                continue
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val mediaFormat = encoder!!.outputFormat
                Logger.d(
                    "[$TAG] encoder output format changed: $mediaFormat"
                )
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, mediaFormat)
                }
                continue
            } else if (encoderStatus < 0) {
                Logger.d(
                    "[$TAG] unexpected result from encoder.dequeueOutputBuffer: $encoderStatus"
                )
                continue
            }
            try {
                // A non-negative status is an index into the codec's output buffer array.
                val encoderOutputBuffer = outputBuffers?.get(encoderStatus)
                if (encoderOutputBuffer == null) {
                    Logger.d("[$TAG] encoderOutputBuffer $encoderStatus was null")
                    return
                }
                encoderOutputBuffer.apply {
                    // The codec's data may sit anywhere in the buffer; for example offset 0 and
                    // size 1500 give position 0 and limit 1500.
                    position(bufferInfo.offset)
                    limit(bufferInfo.offset + bufferInfo.size)
                }
                synchronized(listenerLock) {
                    listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                }
                // Seeing end of stream clears isRunning for good, which also stops onFrame and
                // audio input.
                val keepRunning =
                    isRunning.get() && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
                isRunning.set(keepRunning)
                // The buffer goes back to the codec only after the listener returns, so its
                // content stays valid during the callback.
                encoder!!.releaseOutputBuffer(encoderStatus, false /* render */)
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }
    }

    /**
     * Same as drainVideo except the loop does not check isRunning, so a drain that is already
     * running continues until the codec has no output.
     */
    private fun drainAudio() {
        encoder ?: return
        while (true) {
            val encoderStatus = encoder!!.dequeueOutputBuffer(bufferInfo, 10000/* wait time */)
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder!!.outputBuffers
                Logger.d("[$TAG] encoder output buffers changed")
                continue
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val mediaFormat = encoder!!.outputFormat
                Logger.d("[$TAG] encoder output format changed: $mediaFormat")
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, mediaFormat)
                }
                continue
            } else if (encoderStatus < 0) {
                Logger.d(
                    "[$TAG] unexpected result from encoder.dequeueOutputBuffer: $encoderStatus"
                )
                continue
            }
            try {
                val encoderOutputBuffer = outputBuffers?.get(encoderStatus)
                if (encoderOutputBuffer == null) {
                    Logger.d("[$TAG] encoderOutputBuffer $encoderStatus was null")
                    return
                }
                encoderOutputBuffer.apply {
                    position(bufferInfo.offset)
                    limit(bufferInfo.offset + bufferInfo.size)
                }
                synchronized(listenerLock) {
                    listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                }
                val keepRunning =
                    isRunning.get() && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
                isRunning.set(keepRunning)
                encoder!!.releaseOutputBuffer(encoderStatus, false /* render */)
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }
    }

    /**
     * Called on the audio recording thread; this method only ensures the codec exists, while the
     * copy into the codec happens in a task on the handler thread.
     */
    @Synchronized
    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples?) {
        samples ?: return
        if (!isRunning.get()) {
            return
        }
        if (encoder == null) {
            initAudioEncoder(
                samples.channelCount,
                samples.sampleRate
            )
        }
        encoder?.let { encoder ->
            handler.post(object : Runnable {
                override fun run() {
                    try {
                        // A timeout of zero means no waiting: if no input buffer is free, the
                        // samples are dropped and presTime is not advanced.
                        val inputBufferIndex = encoder.dequeueInputBuffer(0)
                        if (inputBufferIndex >= 0) {
                            val inputBuffer = inputBuffers?.get(inputBufferIndex)
                            inputBuffer?.clear()

                            val data = samples.data
                            // Data larger than the buffer's capacity throws
                            // BufferOverflowException, which the catch below logs.
                            inputBuffer?.put(data)
                            encoder.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                data.size,
                                presTime,
                                0
                            )
                            // Treats the samples as 2-byte PCM, so bytes / 2 / channelCount /
                            // sampleRate gives seconds, in microseconds. For example, 960 mono bytes
                            // at 48000 Hz adds 960 * 1000000 / 2 / 1 / 48000 = 10000 µs.
                            presTime += data.size * 1000L * 1000 / 2 / samples.channelCount / samples.sampleRate
                        }
                        // Draining runs after every attempt, even when no input buffer was free.
                        drainAudio()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Called on a WebRTC thread. The frame is drawn later on the handler thread, so it is retained
     * here until renderFrameOnRenderThread releases it.
     */
    override fun onFrame(frame: VideoFrame?) {
        frame ?: return
        // After release() no posted task is sure to run, so the frame is not retained.
        if (!isRunning.get()) return
        frame.retain()
        handler.post(
            Runnable {
                renderFrameOnRenderThread(frame)
            }
        )
    }
}
