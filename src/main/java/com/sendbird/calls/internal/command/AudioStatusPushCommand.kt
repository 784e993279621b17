/*
 * A COMM audio push; isEnabled reads true when the payload omits is_enabled.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AudioStatusPushCommand : CallPushCommand(Constants.COMM, Constants.TYPE_AUDIO) {
    @SerializedName("is_enabled")
    val isEnabled: Boolean = true
}
