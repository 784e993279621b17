/*
 * Records a call to an MP4 file by sending WebRTC video frames and audio samples into encoders
 * that feed a mixer. initEncoders must run first. It creates an audio encoder, and for video
 * recording types a video encoder too, then the mixer that writes to the computed file path, and
 * it sets the state to RECORDING. The video sinks and audio callbacks forward data only to
 * encoders that exist and only for the sources the recording type includes. Audio first passes
 * through AudioSampleQueue, which joins consecutive packets in pairs and mixes local with remote
 * audio when local audio is needed. stop() releases the encoders on a background thread, waits for
 * both, releases the mixer and reports the file path to recordingListener.
 */
package com.sendbird.calls.internal.pc

import android.os.Build
import androidx.annotation.RequiresApi
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback

/**
 * @param recordingOptions The options for recording.
 * @param recordingListener The method to call when the recording stopped.
 * recordingId - the id of the recording.
 * recordingOptions - the used options for the recording.
 * filePath - the path of the file where the recording resulted.
 * e - SendBirdException if an error occurred during the recording, null otherwise.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class Recorder(val callId: String,
                        val recordingOptions: RecordingOptions) {
    /**
     * A new random UUID for each Recorder, passed back to recordingListener so results can be
     * matched to this recording.
     */
    val recordingId: String = UUID.randomUUID().toString()
    /**
     * Goes from UNINITIALIZED to RECORDING in initEncoders, or to STOPPED when the mixer fails or
     * stop() runs; only this class can set it.
     */
    var state: State = State.UNINITIALIZED
        private set
    /**
     * Called from the thread started by stop(), not from the caller's thread; in the shown code e
     * is always null.
     */
    var recordingListener: ((recordingId: String, recordingOptions: RecordingOptions,
                             filePath: String?, e: SendBirdException?) -> Unit)? = null

    /**
     * Exists from construction, so audio callbacks can fill and drain it before initEncoders;
     * mixed output from that time is dropped because audioEncoder is still null.
     */
    private val audioSampleQueue = AudioSampleQueue(recordingOptions.recordingType)
    private var audioEncoder: MediaEncoder? = null
    private var videoEncoder: MediaEncoder? = null
    private var mediaMixer: MediaMixer? = null

    /**
     * Each read returns a new VideoSink; frames are dropped while videoEncoder is null, as before
     * initEncoders or for audio-only types.
     */
    val localVideoSink: VideoSink
        get() = object : VideoSink {
            override fun onFrame(frame: VideoFrame?) {
                if (isLocalVideoNeeded()) {
                    videoEncoder?.onFrame(frame)
                }
            }
        }
    /**
     * Works like localVideoSink but passes frames only for types that record remote video.
     */
    val remoteVideoSink: VideoSink
        get() = object : VideoSink {
            override fun onFrame(frame: VideoFrame?) {
                if (isRemoteVideoNeeded()) {
                    videoEncoder?.onFrame(frame)
                }
            }
        }
    /**
     * Local and remote callbacks share one audioEncoder, so it receives a single combined stream
     * from the queue rather than two separate streams.
     */
    val localAudioSamplesReadyCallback: SamplesReadyCallback
        get() = object : SamplesReadyCallback {
            override fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples) {
                audioSampleQueue.enqueueAudioPacket(true, samples)?.let {
                    audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
                }
            }
        }
    val remoteAudioSamplesReadyCallback: SamplesReadyCallback
        get() = object : SamplesReadyCallback {
            override fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples) {
                audioSampleQueue.enqueueAudioPacket(false, samples)?.let {
                    audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
                }
            }
        }

    /**
     * Audio-only types get just an audio encoder, and types not listed get none, so the mixer may
     * receive an empty list. If creating the video encoder fails, the audio encoder is released
     * and the state stays UNINITIALIZED.
     */
    @Throws(SendBirdException::class)
    internal fun initEncoders(sharedContext: EglBase.Context, width: Int, height: Int) {
        Logger.d("[Recorder] initEncoders() width: $width, height: $height")
        when (recordingOptions.recordingType) {
            RecordingOptions.RecordingType.REMOTE_AUDIO_ONLY,
            RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS -> {
                audioEncoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
            }
            RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO,
            RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO,
            RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO -> {
                audioEncoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
                videoEncoder = try {
                    MediaEncoder.createVideoEncoder(MediaEncoder.Type.VIDEO, sharedContext, width, height)
                } catch (e: SendBirdException) {
                    audioEncoder?.release {}
                    throw e
                }
            }
            else -> {
            }
        }
        // If the mixer cannot be created, the state becomes STOPPED and the encoders are released
        // before rethrowing. This means a later stop() does nothing.
        try {
            // Only non-null encoders are passed, audio before video.
            mediaMixer = MediaMixer(getFilePath(), listOfNotNull(audioEncoder, videoEncoder))
        } catch (e: SendBirdException) {
            state = State.STOPPED
            audioEncoder?.release {}
            videoEncoder?.release {}
            throw e
        }
        state = State.RECORDING
    }

    @Synchronized
    internal fun stop() {
        Logger.d("[Recorder] stop()")
        if (state != State.RECORDING) {
            Logger.d("[Recorder] Recorder($recordingId) is not recording.")
            return
        }
        state = State.STOPPED
        // Releasing runs on a new thread so the caller is not blocked while the encoders finish.
        Thread {
            // Wait until both encoders have been released before releasing the mixer
            val countDownLatch = CountDownLatch(2)
            // When an encoder is null, the elvis branch counts down right away, so the latch of 2
            // can still reach zero.
            audioEncoder?.release { countDownLatch.countDown() } ?: countDownLatch.countDown()
            videoEncoder?.release { countDownLatch.countDown() } ?: countDownLatch.countDown()
            // Blocks until both release callbacks have counted down, so the mixer is released only
            // after the encoders.
            countDownLatch.await()
            mediaMixer?.release()
            // filePath is read after the mixer has been released.
            recordingListener?.invoke(recordingId, recordingOptions, mediaMixer?.filePath, null)
        }.start()
    }

    private fun isLocalAudioNeeded(): Boolean =
        recordingOptions.recordingType === RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS ||
                recordingOptions.recordingType === RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO ||
                recordingOptions.recordingType === RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO

    /**
     * Remote audio is part of every type, so remote packets always queue.
     */
    private fun isRemoteAudioNeeded(): Boolean = true

    private fun isLocalVideoNeeded(): Boolean =
        recordingOptions.recordingType === RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO

    private fun isRemoteVideoNeeded(): Boolean =
        recordingOptions.recordingType === RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO ||
                recordingOptions.recordingType === RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO

    /**
     * A directory "dir" becomes "dir/", and an empty directoryPath becomes "/". An empty fileName
     * gives "dir/<type>_<callId>_<timestamp>.mp4".
     */
    private fun getFilePath(): String {
        var directoryPath = recordingOptions.directoryPath
        if (directoryPath.isEmpty() || directoryPath.last() != '/') {
            directoryPath += "/"
        }
        Logger.d("[Recorder] getFilePath() directoryPath: $directoryPath")
        if (recordingOptions.fileName.isEmpty()) {
            // The timestamp uses the device's default locale and the current local time.
            val df = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault())
            val currentTime = df.format(Date())
            return directoryPath + "${recordingOptions.recordingType}_${callId}_$currentTime.mp4"
        }
        // The check matches ".mp4" anywhere in the name. "call" becomes "call.mp4", while
        // "a.mp4.bak" is kept as it is.
        return directoryPath + if (recordingOptions.fileName.contains(".mp4")) {
            recordingOptions.fileName
        } else {
            "${recordingOptions.fileName}.mp4"
        }
    }

    /**
     * Holds incoming packets until each needed source has two, then returns one combined packet or
     * null.
     */
    inner class AudioSampleQueue(val type: RecordingOptions.RecordingType) {
        /**
         * Concurrent queues, and enqueueAudioPacket is also synchronized, so the size checks and
         * removals happen together.
         */
        private val localAudioQueue: Queue<AudioSamples> = ConcurrentLinkedQueue()
        private val remoteAudioQueue: Queue<AudioSamples> = ConcurrentLinkedQueue()

        @Synchronized
        fun enqueueAudioPacket(isLocal: Boolean, packet: AudioSamples): AudioSamples? {
            if (isLocal) {
                // Local samples are kept only for the recording types that mix in local audio.
                if (!isLocalAudioNeeded()) return null
                localAudioQueue.add(packet)
            } else {
                remoteAudioQueue.add(packet)
            }
            // Each needed queue must hold at least two packets. For example, with local audio
            // needed, local A1 and A2 plus remote B1 still return null; when B2 arrives, both
            // pairs are taken and merged.
            val isReadyWithLocal = !(isLocalAudioNeeded() && localAudioQueue.size < 2)
            val isReadyWithRemote = !(isRemoteAudioNeeded() && remoteAudioQueue.size < 2)
            return if (!isReadyWithLocal || !isReadyWithRemote) {
                null
            } else {
                // Both queues are drained together. merge() returns null unless both sides yield a
                // pair, so mixed output reaches the encoder only when local and remote pairs are
                // both available. Without local audio the remote pair goes to the encoder as is.
                val dequeuedLocalSample = dequeueAudioSamples(true)
                val dequeuedRemoteSample = dequeueAudioSamples(false)
                if (isLocalAudioNeeded()) merge(dequeuedLocalSample, dequeuedRemoteSample) else dequeuedRemoteSample
            }
        }

        /**
         * Returns null, which drops the audio, if either pair is missing or the two differ in byte
         * length, sample rate, format or channel count.
         */
        private fun merge(sample1: AudioSamples?, sample2: AudioSamples?): AudioSamples? {
            if (sample1 == null || sample2 == null) {
                return null
            }
            if (sample1.data.size != sample2.data.size || sample1.sampleRate != sample2.sampleRate ||
                sample1.audioFormat != sample2.audioFormat || sample1.channelCount != sample2.channelCount
            ) {
                return null
            }
            // Reads the bytes as 16-bit little-endian PCM, two bytes per value.
            val shortArray1 = ShortArray(sample1.data.size / 2)
            val shortArray2 = ShortArray(sample2.data.size / 2)
            ByteBuffer.wrap(sample1.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray1)
            ByteBuffer.wrap(sample2.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray2)
            val buffer = ByteBuffer.allocate(sample1.data.size).order(ByteOrder.LITTLE_ENDIAN)
            for (i in shortArray1.indices) {
                // Scales the sum of the two normalized samples by 0.7 and then clamps to [-1, 1].
                // For example, 16384 and 16384 give 0.7 * (0.5 + 0.5) = 0.7, which is written back
                // as 22937; +1.0 is written as 32767, the largest short.
                var newValue: Float = 0.7f * (shortArray1[i] / 32768.0f + shortArray2[i] / 32768.0f)
                if (newValue > 1.0f) {
                    newValue = 1.0f
                } else if (newValue < -1.0f) {
                    newValue = -1.0f
                }
                // coerceAtMost is needed because +1.0 times 32768 gives 32768, which does not fit
                // in a short. -1.0 gives -32768, which fits.
                val newShort = (newValue * 32768.0f).toInt().coerceAtMost(Short.MAX_VALUE.toInt()).toShort()
                buffer.putShort(newShort)
            }
            return AudioSamples(sample1.audioFormat, sample1.channelCount, sample1.sampleRate, buffer.array())
        }

        /**
         * Returns null when fewer than two packets are queued. Otherwise it removes two packets
         * and joins them into one.
         */
        private fun dequeueAudioSamples(isLocal: Boolean): AudioSamples? {
            val queue = if (isLocal) localAudioQueue else remoteAudioQueue
            if (queue.isEmpty() || queue.size == 1) {
                return null
            }
            val sample1 = queue.remove()
            val sample2 = queue.remove()
            val audioFormat = sample1.audioFormat
            val channelCount = sample1.channelCount
            val sampleRate = sample1.sampleRate
            // The second packet's bytes are appended after the first, and the format, channel
            // count and rate are taken from the first packet only.
            val data = sample1.data + sample2.data
            return AudioSamples(audioFormat, channelCount, sampleRate, data)
        }
    }

    /**
     * States move only forward: UNINITIALIZED, then RECORDING, then STOPPED. STOPPED can also
     * follow UNINITIALIZED directly when the mixer fails.
     */
    internal enum class State {
        UNINITIALIZED,
        RECORDING,
        STOPPED
    }
}
