/*
 * Stops the connection timer and closes the call on entry, then moves to the ending state once the
 * close completes and onClosed is called.
 */
package com.sendbird.calls.internal.state

internal class DirectCallClosingState : DirectCallState() {
    override val stateName: String
        get() = DirectCallClosingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.stopConnectionTimer()
        context.directCall.close()
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onClosed(context: DirectCallStateManager) {
        super.onClosed(context)
        context.changeState(DirectCallEndingState())
    }
}
