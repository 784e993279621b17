/*
 * Models a call that is ringing. On entry it starts a state timer sized by the configured ringing
 * timeout, starts the alive timer, creates the peer connection client, plays the ringing sound and
 * dispatches RINGING. Accepting sends an accept request and moves to the accepting state, passing
 * on the TURN credential given at construction. Declining, the timer running out, a pushed end, an
 * end acknowledgement and acceptance on another device all lead to closing. onDestroy stops only
 * the state timer and the ringing sound, so the alive timer and peer connection client carry on
 * into the next state.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.BaseEndResponse
import com.sendbird.calls.internal.command.DeclineRequest
import com.sendbird.calls.internal.command.NoAnswerRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential

/**
 * turnCredential may be null; this state does not read it and only forwards it to the accepting
 * state.
 */
internal class DirectCallRingingState(private val turnCredential: TurnCredential?) : DirectCallState() {

    override val stateName: String = DirectCallRingingState::class.java.simpleName

    init {
        // state timer delay
        stateTimerDelay = (SendBirdCall.Options.ringingTimeoutSec * 1_000).toLong()
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.let {
            it.startAliveTimer()
            it.createPeerConnectionClient()
            it.playSound(SendBirdCall.SoundType.RINGING)
            it.dispatchEvent(DirectCall.DirectCallEventType.RINGING)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RINGING)
    }

    override fun accept(context: DirectCallStateManager) {
        super.accept(context)
        // The accept request goes out before the switch, so the accepting state starts with the
        // request already sent.
        context.directCall.sendAcceptRequest()
        context.changeState(DirectCallAcceptingState(turnCredential))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        // Ending while ringing is reported as a decline; no request is sent when callId is null,
        // but the call still closes.
        context.directCall.callId?.let {
            context.directCall.sendBaseEndRequest(DeclineRequest(it))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.callId?.let {
            context.directCall.sendBaseEndRequest(UnknownEndRequest(it))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        // The ringing timer running out is reported as no answer.
        context.directCall.callId?.let {
            context.directCall.sendBaseEndRequest(NoAnswerRequest(it))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        // The base method stores the end result only when e is null, yet this state closes whether
        // or not the acknowledgement carried an error.
        super.onEndAckReceived(context, response, e)
        context.changeState(DirectCallClosingState())
    }

    override fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        // The base method records OTHER_DEVICE_ACCEPTED as the local end result before this state
        // closes the call.
        super.onOtherDeviceAccepted(context)
        context.changeState(DirectCallClosingState())
    }
}
