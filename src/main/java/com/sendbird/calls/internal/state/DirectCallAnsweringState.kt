/*
 * Applies the remote offer once the call is accepted and waits for media to connect. Entry
 * dispatches ESTABLISHED and, if an SDP came with the state, sets it as the remote offer and
 * creates an answer; offers from later push commands take the same path. An ICE connection moves
 * to the connected state, while remote end, local end, unknown end and connection timeout close
 * the call after sending the fitting request.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

internal class DirectCallAnsweringState(private val sdp: String?) : DirectCallState() {
    override val stateName: String
        get() = DirectCallAnsweringState::class.java.simpleName
    /**
     * Tracks whether an offer has been applied, so a timeout can report which stage stalled; it
     * starts true when the state is built with an SDP.
     */
    private var isOfferReceived = sdp != null

    override fun onCreate(context: DirectCallStateManager) {
        Logger.d("[DirectCallAnsweringState] onCreate() => (sdp == null) ? ${sdp == null}")

        context.directCall.run {
            dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED)
            sdp?.let { handleReceivedOffer(it) }
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        command.sdp?.let {
            // A decompressed value of null is ignored here, whereas the accepting state still
            // advances on it.
            it.uncompress { sdp -> sdp?.let { offer -> context.directCall.handleReceivedOffer(offer) } }
        }
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        // false marks a first connection rather than a reconnect.
        context.changeState(DirectCallConnectedState(false))
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.run {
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

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)

        context.directCall.run {
            callId?.let {
                // Example: built with a null SDP and no offer before the timer fires gives
                // OFFER_NOT_RECEIVED; once an offer was handled it gives WEBRTC_NOT_CONNECTED.
                sendBaseEndRequest(
                    if (isOfferReceived) TimeoutRequest(it, TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED)
                    else TimeoutRequest(it, TimeoutRequest.Reason.OFFER_NOT_RECEIVED)
                )
            }
        }
        context.changeState(DirectCallClosingState())
    }

    /**
     * The flag is set and the start time updated before negotiation, and the remote offer must be
     * set before an answer can be created from it.
     */
    private fun DirectCall.handleReceivedOffer(sdp: String) {
        isOfferReceived = true
        updateStartedAt()
        setRemoteDescription(SessionDescription.Type.OFFER, sdp)
        createAnswer()
    }
}
