package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

interface RecordingStartedHandler {
    /**
     * The id of the started recording, or null with the error.
     */
    fun onRecordingStarted(recordingId: String?, e: SendBirdException?)
}
