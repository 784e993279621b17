/*
 * Muxes encoded output from the given encoders into one MPEG-4 file. The constructor opens the
 * muxer and registers itself as each encoder's listener. onFormatChanged adds one track per
 * encoder type and starts the muxer once all types are known, onEncoded writes samples after that,
 * and release stops and frees the muxer. All three synchronize on the mixer.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import androidx.annotation.RequiresApi
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Writes the output of [encoders] into one MP4 file. The muxer starts once every encoder has reported its format;
 * output before that is dropped. If nothing was written, the file is deleted and [filePath] becomes null.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class MediaMixer(filePath: String, private val encoders: List<MediaEncoder>) : MediaEncoder.MediaEncoderListener {
    var filePath: String? = filePath
        private set
    /**
     * Both creation failures are rethrown as the same SendBirdException code.
     */
    private val muxer: MediaMuxer = try {
        MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (e: IOException) {
        throw SendBirdException.getSendBirdException(1800613)
    } catch (e: IllegalArgumentException) {
        throw SendBirdException.getSendBirdException(1800613)
    }
    /**
     * Keyed by type, so the muxer starts only when the number of distinct types equals the number
     * of encoders.
     */
    private val trackIndices = HashMap<MediaEncoder.Type, Int>()
    private var isStarted = false
    private var isWritten = false
    private var isReleased = false

    init {
        encoders.forEach { it.setListener(this) }
    }

    @Synchronized
    override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {
        // MediaMuxer rejects addTrack once started, so formats after start are ignored, as is a
        // repeated type.
        if (isStarted || isReleased || type in trackIndices) return
        trackIndices[type] = muxer.addTrack(mediaFormat)
        // E.g. with an audio and a video encoder, the first format only records a track and the
        // second starts the muxer.
        if (trackIndices.size == encoders.size) {
            muxer.start()
            isStarted = true
        }
    }

    @Synchronized
    override fun onEncoded(type: MediaEncoder.Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        // Samples before start are dropped, as are empty buffers and any output after release.
        if (!isStarted || isReleased || bufferInfo.size == 0) return
        // Codec config data is already in the track format.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
        val index = trackIndices[type] ?: return
        muxer.writeSampleData(index, encodedBuffer, bufferInfo)
        // Marks the file as holding data, which decides in release whether it is kept.
        isWritten = true
    }

    @Synchronized
    fun release() {
        // Repeated calls do nothing, and later encoder callbacks are ignored through isReleased.
        if (isReleased) return
        isReleased = true
        try {
            // stop is valid only after start; a muxer that never started is just released.
            if (isStarted) muxer.stop()
        } catch (e: IllegalStateException) {
            Logger.e("[MediaMixer] stop failed: ${e.message}")
            // After a failed stop the file is treated as unusable, so it is deleted below.
            isWritten = false
        }
        muxer.release()
        // E.g. a mixer released before every encoder reported a format has written nothing, so its
        // file is removed and filePath reads null.
        if (!isWritten) {
            filePath?.let { File(it).delete() }
            filePath = null
        }
    }
}
