/*
 * Tells the optional handler that recording could not start, passing no recording id and error
 * code 1800616.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class StartRecordingUnsupported(private val handler: RecordingStartedHandler?) : () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(
            null,
            SendBirdException.getSendBirdException(
                1800616
            )
        )
    }
}
