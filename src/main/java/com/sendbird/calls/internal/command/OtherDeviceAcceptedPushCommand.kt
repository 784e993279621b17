package com.sendbird.calls.internal.command

/**
 * The same user accepted the call on another device.
 */
internal class OtherDeviceAcceptedPushCommand() : CallPushCommand(Constants.CALL, Constants.TYPE_OTHER_DEVICE_ACCEPTED) {
    constructor(callId: String) : this() {
        this.callId = callId
    }
}
