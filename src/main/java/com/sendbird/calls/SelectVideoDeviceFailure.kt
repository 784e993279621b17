/*
 * Reports a failed video device selection to the optional handler with error code 1800401.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class SelectVideoDeviceFailure(
    private val handler: CompletionHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(
            SendBirdException.getSendBirdException(
                1800401
            )
        )
    }
}
