/*
 * Asks the call's peer connection client to switch audio device, then reports the outcome to the
 * handler through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.util.Logger

internal class DirectCallSelectAudioDevice(
    private val call: DirectCall,
    private val audioDevice: AudioDevice,
    private val handler: CompletionHandler?,
) : () -> Unit {
    override fun invoke() {
        // With no peer connection client, the selection counts as failed, which gives error
        // 1800402.
        val result = call.peerConnectionClient?.selectAudioDevice(audioDevice) ?: false
        Logger.d("${call.tag()}selectAudioDevice result $result")

        val e = if (result) {
            null
        } else {
            SendBirdException.getSendBirdException(1800402)
        }
        SendBirdCall.runOnThreadOption(
            DirectCallSelectAudioDeviceResult(
                handler,
                e
            )
        )
    }
}
