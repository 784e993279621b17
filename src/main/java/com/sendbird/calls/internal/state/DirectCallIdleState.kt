package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.DialResponse

/**
 * Caller side before the dial ack: sends the dial, then moves to dialing on success or ends the
 * call on failure. Ending here aborts the dial.
 */
internal class DirectCallIdleState(
    private val calleeId: String,
    private val dialHandler: DialHandler?,
) : DirectCallState() {
    override val stateName: String
        get() = DirectCallIdleState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.sendDialRequest(calleeId)
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        super.onDialAckReceived(context, response, e)
        val call = context.directCall
        if (e != null) {
            SendBirdCall.runOnThreadOption { dialHandler?.onResult(null, e) }
            // onDialFailed closes the call itself, so the end path continues at ending.
            call.onDialFailed()
            context.changeState(DirectCallEndingState())
            return
        }
        call.callId = response.callId
        call.setCallUser(response.caller, response.callee)
        SendBirdCall.runOnThreadOption { dialHandler?.onResult(call, null) }
        context.changeState(DirectCallDialingState(response.turnCredential))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        context.directCall.abort()
        context.changeState(DirectCallAbortedState(dialHandler))
    }
}
