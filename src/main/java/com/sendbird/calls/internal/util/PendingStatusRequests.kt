/*
 * Stores local video and audio on/off values set before they can be sent. send issues a status
 * request only for each value that differs from the initial state.
 */
package com.sendbird.calls.internal.util

import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.AudioStatusRequest
import com.sendbird.calls.internal.command.VideoStatusRequest

internal class PendingStatusRequests {
    var isLocalVideoEnabled: Boolean? = null
    var isLocalAudioEnabled: Boolean? = null

    /**
     * Does nothing unless both a sender and a call id are present. A null field means no change
     * was recorded. The fields are not cleared afterwards, so a second call sends the same
     * requests again.
     */
    fun send(commandSender: CommandSender?, callId: String?, isInitialLocalVideoEnabled: Boolean,
             isInitialLocalAudioEnabled: Boolean) {
        if (commandSender != null && callId != null) {
            isLocalVideoEnabled?.let {
                if (it != isInitialLocalVideoEnabled) {
                    commandSender.send(VideoStatusRequest(callId, it), null)
                }
            }
            isLocalAudioEnabled?.let {
                if (it != isInitialLocalAudioEnabled) {
                    commandSender.send(AudioStatusRequest(callId, it), null)
                }
            }
        }
    }
}
