/*
 * Passes null and a fixed error code to the handler's onRecordingStarted, and skips the call when
 * there is no handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class StartRecordingVideoRequired(
    private val handler: RecordingStartedHandler?
) : () -> Unit? {
    override fun invoke(): Unit? {
        return handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(1800611))
    }
}
