// Stand-in for the Android WebRTC library (org.webrtc.audio.JavaAudioDeviceModule). There is no audio hardware:
// the sample callbacks are kept, and samples reach them only when fed through onRecordedSamples/onPlayedSamples.
// Recording checks the RECORD_AUDIO permission as the real module does.
package org.webrtc.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class JavaAudioDeviceModule {
  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }
    public int getChannelCount() { return channelCount; }
    public int getSampleRate() { return sampleRate; }
    public byte[] getData() { return data; }
  }

  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  /**
   * The library's interface also has onWebRtcAudioRecordStartError, taking an error code and a
   * message; this stub has only the init and runtime errors.
   */
  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);
    void onWebRtcAudioRecordError(String errorMessage);
  }

  public static class Builder {
    private final Context context;
    private SamplesReadyCallback samplesReadyCallback;
    private SamplesReadyCallback playbackSamplesReadyCallback;
    private AudioRecordErrorCallback audioRecordErrorCallback;

    private Builder(Context context) { this.context = context; }

    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      samplesReadyCallback = callback;
      return this;
    }

    public Builder setPlaybackSamplesReadyCallback(SamplesReadyCallback callback) {
      playbackSamplesReadyCallback = callback;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      audioRecordErrorCallback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  private final Builder config;
  private volatile boolean recording;
  private volatile boolean playing;

  private JavaAudioDeviceModule(Builder config) { this.config = config; }

  /** Starts recording (done by the peer connection once connected); false with an error callback if not allowed. */
  public boolean startRecording() {
    if (config.context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (config.audioRecordErrorCallback != null) {
        config.audioRecordErrorCallback.onWebRtcAudioRecordInitError("RECORD_AUDIO permission is missing");
      }
      return false;
    }
    recording = true;
    playing = true;
    return true;
  }

  public void onRecordedSamples(AudioSamples samples) {
    if (recording && config.samplesReadyCallback != null) config.samplesReadyCallback.onWebRtcAudioRecordSamplesReady(samples);
  }

  public void onPlayedSamples(AudioSamples samples) {
    if (playing && config.playbackSamplesReadyCallback != null) {
      config.playbackSamplesReadyCallback.onWebRtcAudioRecordSamplesReady(samples);
    }
  }

  public void release() {
    recording = false;
    playing = false;
  }
}
