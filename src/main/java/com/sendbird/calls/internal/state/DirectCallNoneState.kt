package com.sendbird.calls.internal.state

/**
 * Initial state of a call that has neither dialed nor received a dial yet.
 */
internal class DirectCallNoneState : DirectCallState() {
    override val stateName: String
        get() = DirectCallNoneState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {}

    override fun onDestroy(context: DirectCallStateManager) {}
}
