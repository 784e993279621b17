/*
 * Runs an ICE restart under its own 30-second state timer. With no offer in hand, it creates a
 * restart offer and waits for the answer push. Given an offer, it sets that as the remote
 * description and answers, and it answers any later offer push the same way. ICE connecting moves
 * to the connected state marked as reconnected. Ends and the timeout move to closing, and the
 * timeout reports the connection as lost.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.ConnectionLostRequest
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

/**
 * Restarts ICE: the caller offers again; the callee answers the offer in sdp, or the next one.
 * Without a connection within 30 s the call is reported lost.
 */
internal class DirectCallIceRestartingState(private val sdp: String?) : DirectCallState() {
    override val stateName: String
        get() = DirectCallIceRestartingState::class.java.simpleName

    init {
        // 30 * 1_000L gives 30,000 ms. It is set in init, so the value is in place when onCreate
        // starts the timer.
        stateTimerDelay = 30 * 1_000L
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        // The constructor argument picks the role. A non-null sdp is answered at once; null makes
        // this side offer with createOffer(true).
        if (sdp != null) answer(context, sdp) else context.directCall.createOffer(true)
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
    }

    private fun answer(context: DirectCallStateManager, offer: String) {
        // The remote offer must be set before the answer is created from it.
        context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, offer)
        context.directCall.createAnswer()
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        // Decoding runs on a new thread, so answer() runs after this method returns, outside the
        // manager's lock. An offer that decodes to null is dropped.
        command.sdp?.uncompress { offer -> offer?.let { answer(context, it) } }
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)
        // A null sdp skips this step, and a failed decode passes null on as the answer.
        command.sdp?.uncompress { sdp -> context.directCall.setRemoteDescription(SessionDescription.Type.ANSWER, sdp) }
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        // Marks the connection as reconnected, where the dialing state passes false.
        context.changeState(DirectCallConnectedState(reconnected = true))
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        context.directCall.run { callId?.let { sendBaseEndRequest(EndRequest(it)) } }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.run { callId?.let { sendBaseEndRequest(UnknownEndRequest(it)) } }
        context.changeState(DirectCallClosingState())
    }

    /**
     * Fires 30 s after onCreate if ICE has not connected and this state is still current.
     */
    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        context.directCall.run { callId?.let { sendBaseEndRequest(ConnectionLostRequest(it)) } }
        context.changeState(DirectCallClosingState())
    }
}
