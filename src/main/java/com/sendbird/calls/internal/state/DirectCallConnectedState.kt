/*
 * Handles a call whose media is connected, either for the first time or after a reconnect. Entry
 * stops the connection timer, then either plays the reconnected sound, counts the reconnection and
 * dispatches RECONNECTED, or records setup time and dispatches CONNECTED; both paths start the
 * stats timer, which onDestroy stops. A new offer, ICE disconnection or ICE failure moves to
 * reconnecting, and remote, local or unknown end close the call.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress

/**
 * reconnected picks the branch in onCreate and decides whether onDestroy stops the reconnected
 * sound.
 */
internal class DirectCallConnectedState(private val reconnected: Boolean) : DirectCallState() {
    override val stateName: String
        get() = DirectCallConnectedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.stopConnectionTimer()

        if (reconnected) {
            context.directCall.run {
                playSound(SendBirdCall.SoundType.RECONNECTED)
                increaseReconnectionCount()
                dispatchEvent(DirectCall.DirectCallEventType.RECONNECTED)
            }
        } else {
            context.directCall.run {
                // Setup time is recorded only on the first connection, never on reconnects.
                setSetupTime()
                dispatchEvent(DirectCall.DirectCallEventType.CONNECTED)
            }
        }
        context.directCall.startStatsTimer(reconnected)
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.directCall.stopStatsTimer()
        if (reconnected) {
            context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTED)
        }
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        command.sdp?.let {
            // The decompressed offer is handed to reconnecting to apply; a null decompressed value
            // is passed through as it is.
            it.uncompress { sdp -> context.changeState(DirectCallReconnectingState(sdp)) }
        } ?: Logger.d("[DirectCallConnectedState] sdp is null")
    }

    override fun onIceDisconnected(context: DirectCallStateManager) {
        super.onIceDisconnected(context)
        // Both ICE loss paths enter reconnecting without an offer.
        context.changeState(DirectCallReconnectingState(null))
    }

    override fun onIceFailed(context: DirectCallStateManager) {
        super.onIceFailed(context)
        context.changeState(DirectCallReconnectingState(null))
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.run {
            // With a null callId no end request is sent, yet the call still closes.
            callId?.let {
                sendBaseEndRequest(EndRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        context.directCall.run {
            callId?.let {
                sendBaseEndRequest(UnknownEndRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }
}
