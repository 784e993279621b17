package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdException

/**
 * Told when a recording of a call ends, with the file it wrote or the error.
 */
interface RecordingListener {
    fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?)

    fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException)
}
