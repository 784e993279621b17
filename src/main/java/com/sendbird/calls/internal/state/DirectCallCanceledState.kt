/*
 * Dispatches a RINGING event on entry and then moves straight to the closing state, so it never
 * waits for any other event.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall

internal class DirectCallCanceledState : DirectCallState() {
    override val stateName: String
        get() = DirectCallCanceledState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.dispatchEvent(DirectCall.DirectCallEventType.RINGING)
        context.changeState(DirectCallClosingState())
    }

    override fun onDestroy(context: DirectCallStateManager) {}
}
