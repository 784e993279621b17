/*
 * Drives the caller's side from the dial ack to the first ICE connection. onCreate builds and
 * configures the peer connection and starts the ringing timer. An accept push swaps that timer for
 * the connection timer and creates the offer, the answer push sets the remote description, and ICE
 * connecting moves to the connected state. Local ends and both timeouts send an end request when
 * the call has an id, and these and a remote end all move to closing.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.AcceptPushCommand
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.CancelRequest
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.NoAnswerRequest
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

/**
 * Caller side after the dial ack: rings until the callee accepts, then offers and waits for the
 * answer and ICE to connect.
 */
internal class DirectCallDialingState(private val turnCredential: TurnCredential?) : DirectCallState() {
    override val stateName: String
        get() = DirectCallDialingState::class.java.simpleName
    /**
     * Stays false until the first accept push. It blocks duplicate accepts and chooses between
     * cancel and end in end().
     */
    private var isAccepted = false

    /**
     * The state timer started here is the no-answer deadline. It is stopped on accept, so it can
     * only fire while the callee has not accepted.
     */
    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.run {
            createPeerConnectionClient()
            // The client is created before it is configured with the TURN credential from the dial
            // ack, which may be null.
            setPeerConnectionClientConfiguration(turnCredential)
            // Plays DIALING, as this state is current when the audio manager starts.
            startAudioManager()
            startAliveTimer()
            sendPendingStatusRequests()
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.DIALING)
    }

    override fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        super.onAcceptReceived(context, command)
        // super still runs for duplicate accepts, but only the first stops the timer, dispatches
        // ESTABLISHED and creates the offer.
        if (isAccepted) return
        isAccepted = true
        // Swapping timers changes the timeout path. After an accept, a stall reaches
        // onConnectionTimeout (TimeoutRequest) instead of onStateTimeout (NoAnswerRequest).
        context.stopStateTimer()
        context.startConnectionTimer()
        context.directCall.run {
            stopSound(SendBirdCall.SoundType.DIALING)
            setStartTimeForSetUpTime()
            updateStartedAt()
            dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED)
            // Passes false here, where the ICE-restart state passes true.
            createOffer(false)
        }
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)
        // A null sdp skips this step. Decoding runs on a new thread, so setRemoteDescription runs
        // after this method returns, outside the manager's lock, and gets null if decoding failed.
        command.sdp?.uncompress { sdp -> context.directCall.setRemoteDescription(SessionDescription.Type.ANSWER, sdp) }
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        // Passes false here, where the ICE-restart state passes reconnected = true.
        context.changeState(DirectCallConnectedState(false))
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * Before the callee accepts, ending cancels the call; afterwards it ends it.
     */
    override fun end(context: DirectCallStateManager) {
        super.end(context)
        context.directCall.run {
            // For example, ending before any accept sends CancelRequest, and ending after an
            // accept sends EndRequest. Without a callId nothing is sent, but the state still moves
            // to closing.
            callId?.let { sendBaseEndRequest(if (isAccepted) EndRequest(it) else CancelRequest(it)) }
        }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.run { callId?.let { sendBaseEndRequest(UnknownEndRequest(it)) } }
        context.changeState(DirectCallClosingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        // Only reached before an accept, since accepting stops this timer.
        context.directCall.run { callId?.let { sendBaseEndRequest(NoAnswerRequest(it)) } }
        context.changeState(DirectCallClosingState())
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)
        context.directCall.run {
            // The connection timer fires on whatever state is current, so this runs only if ICE
            // has not connected while still dialing.
            callId?.let { sendBaseEndRequest(TimeoutRequest(it, TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED)) }
        }
        context.changeState(DirectCallClosingState())
    }
}
