package com.sendbird.calls.internal.command

/**
 * The same user declined the call on another device; made from a missed-signal list, so it has no
 * message id.
 */
internal class OtherDeviceDeclinedPushCommand(val declineResponse: DeclineResponse) :
    CallPushCommand(Constants.CALL, Constants.TYPE_DECLINE) {
    init {
        callId = declineResponse.endedCallLog?.callId ?: ""
    }
}
