/*
 * Routes every event for one call through its current state object and runs each state's
 * lifecycle. Commands, user actions and ICE events go to the current state's handler. ICE
 * candidate pushes and dial-received pushes go straight to the call. Two one-shot timers, a
 * per-state timer and a connection timer, each run on their own Timer thread and call back into
 * the current state under the same lock.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.AcceptPushCommand
import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.BaseEndResponse
import com.sendbird.calls.internal.command.CandidatePushCommand
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DialReceivedPushCommand
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.RemoveCandidatesPushCommand
import com.sendbird.calls.internal.util.Logger
import org.webrtc.IceCandidate
import java.util.Timer
import java.util.TimerTask

/**
 * Owns one call's current state. Every entry point holds this manager's (re-entrant) lock, and the
 * new state is current before its onCreate runs, so a state may change state from onCreate.
 */
internal class DirectCallStateManager(internal val directCall: DirectCall, initialState: DirectCallState) {
    @Volatile
    internal var currentState: DirectCallState = initialState
        private set
    /**
     * Each field holds the Timer of a pending timeout, or null when none is pending. schedule
     * compares against these fields to tell a live timer from a stopped one.
     */
    private var stateTimer: Timer? = null
    private var connectionTimer: Timer? = null

    @Synchronized
    internal fun onCreate() {
        Logger.d("[DirectCallStateManager] onCreate(${currentState.stateName})")
        currentState.onCreate(this)
    }

    @Synchronized
    internal fun changeState(state: DirectCallState) {
        val previous = currentState
        Logger.d("[DirectCallStateManager] changeState(${previous.stateName} => ${state.stateName})")
        // The old state's onDestroy runs before the swap, and onCreate runs after it, so nested
        // changes work. For example, Ending.onCreate calls changeState(Ended): Ending.onDestroy
        // runs, Ended becomes current, Ended.onCreate runs, and then both calls return.
        previous.onDestroy(this)
        currentState = state
        state.onCreate(this)
    }

    @Synchronized
    internal fun accept() = currentState.accept(this)

    @Synchronized
    internal fun end() = currentState.end(this)

    @Synchronized
    internal fun unknownEnd() = currentState.unknownEnd(this)

    @Synchronized
    internal fun onIceConnected() = currentState.onIceConnected(this)

    @Synchronized
    internal fun onIceDisconnected() = currentState.onIceDisconnected(this)

    @Synchronized
    internal fun onIceFailed() = currentState.onIceFailed(this)

    @Synchronized
    internal fun onClosed() = currentState.onClosed(this)

    @Synchronized
    internal fun handleReceivedCommand(command: Command, e: SendBirdException? = null) {
        Logger.d("[DirectCallStateManager] handleReceivedCommand(${command::class.java.simpleName}, e: $e) in ${currentState.stateName}")
        // The first matching branch wins. Candidate pushes with a null candidate and any unlisted
        // command type are ignored, and candidate adds and removals reach the call whatever the
        // state.
        when (command) {
            is DialResponse -> currentState.onDialAckReceived(this, command, e)
            is AcceptResponse -> currentState.onAcceptAckReceived(this, command, e)
            is AcceptPushCommand -> currentState.onAcceptReceived(this, command)
            is OtherDeviceAcceptedPushCommand -> currentState.onOtherDeviceAccepted(this)
            is BaseEndResponse -> currentState.onEndAckReceived(this, command, e)
            is BaseEndPushCommand -> currentState.onEndReceived(this, command)
            is OfferPushCommand -> currentState.onOfferReceived(this, command)
            is AnswerPushCommand -> currentState.onAnswerReceived(this, command)
            is CandidatePushCommand -> command.candidate?.let {
                directCall.addRemoteIceCandidate(IceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp))
            }
            is RemoveCandidatesPushCommand -> directCall.removeRemoteIceCandidates(
                command.candidates.map { IceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }.toTypedArray()
            )
            is DialReceivedPushCommand -> directCall.setPostDelayDuration()
            else -> {}
        }
    }

    /**
     * Fires onStateTimeout only if the state that started the timer is still current.
     */
    @Synchronized
    internal fun startStateTimer(delayMs: Long) {
        // Stopping first keeps at most one state timer pending, so a restart replaces the old
        // deadline.
        stopStateTimer()
        val state = currentState
        stateTimer = schedule(delayMs) { if (currentState === state) state.onStateTimeout(this) }
    }

    @Synchronized
    internal fun stopStateTimer() {
        stateTimer?.cancel()
        stateTimer = null
    }

    @Synchronized
    internal fun startConnectionTimer() {
        stopConnectionTimer()
        // This timer is not bound to a state: it fires onConnectionTimeout on whatever state is
        // current when it expires. The option is in seconds, so a value of 60 gives 60,000 ms.
        connectionTimer = schedule(SendBirdCall.Options.callConnectionTimeoutSec * 1000L) { currentState.onConnectionTimeout(this) }
    }

    @Synchronized
    internal fun stopConnectionTimer() {
        connectionTimer?.cancel()
        connectionTimer = null
    }

    private fun schedule(delayMs: Long, action: () -> Unit): Timer {
        // Each call creates a new Timer, and with it a new thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling its own Timer after this single run lets that Timer thread finish.
                timer.cancel()
                synchronized(this@DirectCallStateManager) {
                    // A timer stopped while this task waited for the lock is no longer current.
                    if (stateTimer === timer || connectionTimer === timer) {
                        // The field is cleared before action runs. A timer the action starts, such
                        // as a new state's onCreate calling startStateTimer, is therefore not
                        // wiped out afterwards.
                        if (stateTimer === timer) stateTimer = null else connectionTimer = null
                        action()
                    }
                }
            }
        }, delayMs)
        return timer
    }
}
