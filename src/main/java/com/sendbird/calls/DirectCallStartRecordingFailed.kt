package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler

internal class DirectCallStartRecordingFailed(
    private val e: SendBirdException?,
    private val call: DirectCall,
    private val optionsInlined: RecordingOptions,
    private val handlerInlined: RecordingStartedHandler?,
) : () -> Unit {
    override fun invoke() {
        // Reports no recording id; e is passed through as given, possibly null.
        handlerInlined?.onRecordingStarted(null, e)
    }
}
