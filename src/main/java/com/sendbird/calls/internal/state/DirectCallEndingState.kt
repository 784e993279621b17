package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall

/**
 * Entered once the connection is closed: records the end, stops the call's timers and sounds,
 * reports the summary and dispatches ENDED, then moves to ended.
 */
internal class DirectCallEndingState : DirectCallState() {
    override val stateName: String
        get() = DirectCallEndingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.run {
            updateEndedAt()
            stopAliveTimer()
            releaseSoundManager()
            // The summary path holds the call id, so a call that never got one sends none.
            callId?.let { sendCallSummaryRequest() }
            dispatchEvent(DirectCall.DirectCallEventType.ENDED)
        }
        context.changeState(DirectCallEndedState())
    }

    override fun onDestroy(context: DirectCallStateManager) {}
}
