/*
 * Signal that the other party turned video on or off; is_enabled defaults to true when missing.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class VideoStatusPushCommand : CallPushCommand(Constants.COMM, Constants.TYPE_VIDEO) {
    @SerializedName("is_enabled")
    val isEnabled: Boolean = true
}
