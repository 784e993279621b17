/*
 * Starts the peer connection client's audio manager for this call and routes device changes to the
 * call's listener. It plays the dialing sound if the call is still dialing.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.state.DirectCallDialingState

internal class DirectCallStartAudioManager(private val call: DirectCall) : () -> Unit {
    override fun invoke() {
        if (call.peerConnectionClient != null) {
            call.peerConnectionClient?.startAudioManager(
                call.isVideoCall,
                DirectCallStartAudioManagerDevices(call)
            )
            if (call.stateManager.currentState is DirectCallDialingState) {
                call.playSound(SendBirdCall.SoundType.DIALING)
            }
        }
    }
}
