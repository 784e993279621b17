/*
 * Reports a failed video view capture to the optional handler, passing no image and error code
 * 1800600.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CaptureVideoViewHandler

internal class CaptureVideoViewNotVideoCall(
    private val handler: CaptureVideoViewHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onCaptured(
            null,
            SendBirdException.getSendBirdException(1800600)
        )
    }
}
