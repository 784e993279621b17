/*
 * Builds a COMM recording command that tells the server a call's recording id, recording type and
 * status; no reply is awaited.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RecordingStatusRequest(
    private val callId: String,
    private val recordingId: String,
    private val recordingType: RecordingOptions.RecordingType,
    private val status: RecordingStatus,
) : CallRequest(Constants.COMM, Constants.TYPE_RECORDING) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("recording_id", recordingId)
            // Both enums pass through Gson's toJsonTree, so they are sent as their names or
            // @SerializedName values, not as ordinals.
            add("recording_type", CommandFactory.gson.toJsonTree(recordingType))
            add("status", CommandFactory.gson.toJsonTree(status))
        }
}
