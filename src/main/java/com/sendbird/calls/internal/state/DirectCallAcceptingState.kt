/*
 * Drives the call from its accept until media negotiation starts. Entry starts the connection
 * timer and prepares call options, peer-connection settings with the optional TURN credential, and
 * audio. An accept ack error ends the call as ACCEPT_FAILED, while a successful ack or an incoming
 * offer moves to the answering state, with the decompressed offer SDP when one came. Remote end,
 * local end, unknown end and connection timeout each move to closing, first sending the matching
 * end request when a call id is known.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.util.uncompress

internal class DirectCallAcceptingState(private val turnCredential: TurnCredential?) : DirectCallState() {
    override val stateName: String
        get() = DirectCallAcceptingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        // This timer leads to onConnectionTimeout if the call does not get far enough in time; the
        // closing and connected states stop it.
        context.startConnectionTimer()

        context.directCall.run {
            setCallOptions()
            setPeerConnectionClientConfiguration(turnCredential)
            startAudioManager()
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, error: SendBirdException?) {
        super.onAcceptAckReceived(context, response, error)

        if (error != null) {
            context.directCall.setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED)
            context.changeState(DirectCallClosingState())
        } else {
            // Answering is given a null SDP here, so it keeps waiting for the offer.
            context.changeState(DirectCallAnsweringState(null))
        }
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)

        // A null SDP still moves to answering, just without an offer; a non-null one is
        // decompressed first and the state changes inside the callback.
        command.sdp?.let {
            it.uncompress { sdp ->
                context.changeState(DirectCallAnsweringState(sdp))
            }
        } ?: context.changeState(DirectCallAnsweringState(null))
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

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

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)

        context.directCall.run {
            // A timeout in this state means no offer was handled after accepting, hence
            // OFFER_NOT_RECEIVED; with a null callId nothing is sent but the call still closes.
            callId?.let {
                sendBaseEndRequest(TimeoutRequest(it, TimeoutRequest.Reason.OFFER_NOT_RECEIVED))
            }
        }

        context.changeState(DirectCallClosingState())
    }
}
