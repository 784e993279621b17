/*
 * Lists every event a direct-call state handles: local actions such as accept, end and unknownEnd,
 * server acknowledgements, commands pushed from the other side, timer expiries, ICE connection
 * changes and the final close. Each acknowledgement carries its response with a nullable
 * exception. Each method receives the DirectCallStateManager, through which a handler reaches the
 * call and switches state.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.AcceptPushCommand
import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.BaseEndResponse
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.OfferPushCommand

internal interface DirectCallStateAction {

    /**
     * e is null when the request succeeded; DirectCallState's end-acknowledgement default relies
     * on this to decide whether to store the end result.
     */
    fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?)

    fun accept(context: DirectCallStateManager)

    fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?)

    fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand)

    fun onOtherDeviceAccepted(context: DirectCallStateManager)

    fun end(context: DirectCallStateManager)

    /**
     * A separate path from end, which the states shown answer with UnknownEndRequest instead of
     * their usual end request.
     */
    fun unknownEnd(context: DirectCallStateManager)

    fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?)

    fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand)

    fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand)

    fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand)

    /**
     * Fired when the timer started by a state expires; each state gives expiry its own meaning,
     * such as no answer or a lost connection.
     */
    fun onStateTimeout(context: DirectCallStateManager)

    fun onConnectionTimeout(context: DirectCallStateManager)

    fun onIceConnected(context: DirectCallStateManager)

    fun onIceDisconnected(context: DirectCallStateManager)

    fun onIceFailed(context: DirectCallStateManager)

    fun onClosed(context: DirectCallStateManager)
}
