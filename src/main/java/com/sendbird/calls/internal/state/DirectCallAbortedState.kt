/*
 * Reports a dial failure to the dial handler, if any, on entry, then waits for the dial
 * acknowledgement and moves to the ended state when it arrives.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.CancelRequest
import com.sendbird.calls.internal.command.DialResponse

internal class DirectCallAbortedState(private val dialHandler: DialHandler?) : DirectCallState() {
    override val stateName: String
        get() = DirectCallAbortedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        dialHandler?.onResult(null, SendBirdException.getSendBirdException(1800100))
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, error: SendBirdException?) {
        super.onDialAckReceived(context, response, error)

        // Only a successful dial ack has call details and an id to cancel: they are copied onto
        // the call and a cancel request is sent; on error the state goes straight to ended.
        if (error == null) {
            context.directCall.run {
                isVideoCall = response.isVideoCall
                setCallUser(response.caller, response.callee)
                callId = response.callId
                sendBaseEndRequest(CancelRequest(response.callId))
            }
        }
        context.changeState(DirectCallEndedState())
    }
}
