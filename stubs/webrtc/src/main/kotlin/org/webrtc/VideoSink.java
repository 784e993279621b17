// Stand-in for the Android WebRTC library (org.webrtc.VideoSink). Java, so that overrides may take the frame as
// nullable or not, as with the real library.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
