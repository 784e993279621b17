/*
 * Forwards the accept reply to the call's state manager. When the reply is missing or an error
 * came back, an empty AcceptResponse is passed along with the error.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.Command

internal class DirectCallSendAcceptRequest(
    private val callOptions: CallOptions,
    private val call: DirectCall,
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(acceptResponse: Command?, e: SendBirdException?) {
        if (acceptResponse == null || e != null) {
            call.stateManager.handleReceivedCommand(AcceptResponse(), e)
        } else {
            call.stateManager.handleReceivedCommand(acceptResponse)
        }
    }
}
