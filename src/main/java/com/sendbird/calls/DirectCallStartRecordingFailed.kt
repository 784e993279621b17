/*
 * Reports a failed recording start to the optional handler with no recording id and the given
 * error, which may be null.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class DirectCallStartRecordingFailed(
    private val e: SendBirdException?,
    private val call: DirectCall,
    private val options: RecordingOptions,
    private val handler: RecordingStartedHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(null, e)
    }
}
