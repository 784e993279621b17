// Stand-in for the Android WebRTC library (org.webrtc): SDP observer and media constraints.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()
    val optional: MutableList<KeyValuePair> = ArrayList()

    internal fun isTrue(key: String) = (mandatory + optional).any { it.key == key && it.value == "true" }
}
