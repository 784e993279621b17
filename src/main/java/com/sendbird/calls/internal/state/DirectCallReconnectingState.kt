/*
 * Models a call whose media connection has dropped. On entry it starts a 30-second state timer,
 * plays the reconnecting sound and dispatches the RECONNECTING event. It then waits for one of
 * three outcomes. A restored ICE link returns the call to the connected state, flagged as
 * reconnected. A new offer or an ICE failure hands the call to ICE restarting. A local end, a
 * pushed end or the timer running out moves it to closing. The timer and sound started in onCreate
 * are the ones stopped in onDestroy.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.ConnectionLostRequest
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress

internal class DirectCallReconnectingState(private val sdp: String?) : DirectCallState() {

    override val stateName: String = DirectCallReconnectingState::class.java.simpleName

    /**
     * 30 * 1_000L is 30,000 ms; it replaces the base class's 60,000 ms default before onCreate
     * reads it.
     */
    init {
        // state timer delay
        stateTimerDelay = 30 * 1_000L
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.playSound(SendBirdCall.SoundType.RECONNECTING)
        context.directCall.dispatchEvent(DirectCall.DirectCallEventType.RECONNECTING)
        // An sdp given at construction skips the wait: the call goes straight to ICE restarting
        // with that sdp, after the sound and event have already been issued.
        sdp?.let { context.changeState(DirectCallIceRestartingState(sdp)) }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTING)
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        context.changeState(DirectCallConnectedState(reconnected = true))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        // No end request is sent when callId is null, but the call still moves to closing.
        context.directCall.callId?.let {
            context.directCall.sendBaseEndRequest(EndRequest(it))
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

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * Running out of time here counts as a lost connection, so the server is sent a
     * ConnectionLostRequest rather than a plain end.
     */
    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        context.directCall.callId?.let {
            context.directCall.sendBaseEndRequest(ConnectionLostRequest(it))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        // The elvis fallback runs whenever the left side yields null, which includes an offer with
        // no sdp; ICE is then restarted with a null sdp.
        command.sdp?.uncompress {
            context.changeState(DirectCallIceRestartingState(it))
        } ?: run {
            context.changeState(DirectCallIceRestartingState(null))
        }
    }

    override fun onIceFailed(context: DirectCallStateManager) {
        super.onIceFailed(context)
        // An ICE failure while reconnecting does not end the call; it retries through ICE
        // restarting with no sdp.
        context.changeState(DirectCallIceRestartingState(null))
    }
}
