/*
 * Passes a fixed error code to the handler's onResult, and does nothing when there is no handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class SwitchCameraFailure(
    private val handler: CompletionHandler?
) : () -> Unit? {
    override fun invoke(): Unit? {
        return handler?.onResult(SendBirdException.getSendBirdException(1800401))
    }
}
