/*
 * Passes the outcome of the audio device selection to the optional handler; a null error means
 * success.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class DirectCallSelectAudioDeviceResult(
    private val handler: CompletionHandler?,
    private val e: SendBirdException?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(e)
    }
}
