// Stand-in for the Android WebRTC library (org.webrtc.IceCandidate).
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    // The library also appends serverUrl and adapterType, fields this stub lacks.
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IceCandidate)) return false;
    IceCandidate that = (IceCandidate) o;
    return sdpMLineIndex == that.sdpMLineIndex && java.util.Objects.equals(sdpMid, that.sdpMid)
        && java.util.Objects.equals(sdp, that.sdp);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(sdpMid, sdpMLineIndex, sdp);
  }
}
