/*
 * Sends a compressed local SDP as an offer when this side initiated the connection, and otherwise
 * as an answer; null or empty input is dropped.
 */
package com.sendbird.calls

internal class DirectCallPeerConnectionEventsOnLocalDescription(
    private val call: DirectCall,
    private val isInitiator: Boolean,
) : (String?) -> Unit {
    override fun invoke(compressedSdp: String?) {
        if (!compressedSdp.isNullOrEmpty()) {
            if (isInitiator) {
                call.sendOfferRequest(compressedSdp)
            } else {
                call.sendAnswerRequest(compressedSdp)
            }
        }
    }
}
