/*
 * A COMM recording push; Gson maps status to a RecordingStatus, which reads NONE when the payload
 * has no status.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RecordingStatusPushCommand : CallPushCommand(Constants.COMM, Constants.TYPE_RECORDING) {
    @SerializedName("status")
    val recordingStatus: RecordingStatus = RecordingStatus.NONE
}
