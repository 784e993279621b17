/*
 * Reports a started recording to the optional handler with no error, passing the recorder's
 * recording id as read when this runs.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.pc.Recorder

internal class DirectCallStartRecordingStarted(
    private val recorder: Recorder,
    private val callId: String?,
    private val call: DirectCall,
    private val options: RecordingOptions,
    private val handler: RecordingStartedHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onRecordingStarted(recorder.recordingId, null)
    }
}
