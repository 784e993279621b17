package com.sendbird.calls.internal.state

/**
 * Terminal state; late acks and pushes are only logged.
 */
internal class DirectCallEndedState : DirectCallState() {
    override val stateName: String
        get() = DirectCallEndedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {}

    override fun onDestroy(context: DirectCallStateManager) {}
}
