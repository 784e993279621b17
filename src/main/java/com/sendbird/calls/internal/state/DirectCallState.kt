/*
 * Base for every direct-call state. It gives each action from DirectCallStateAction a default that
 * logs the state name and call id. Subclasses override only the events they react to and call
 * super, which keeps the log line and any shared bookkeeping. Three defaults do more than log.
 * Acceptance on another device records OTHER_DEVICE_ACCEPTED as the local end result. A pushed end
 * stores the end result and call log, and so does an end acknowledgement that has no error.
 * Subclasses supply a name and the onCreate/onDestroy pair, and read stateTimerDelay for their
 * timer length.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.AcceptPushCommand
import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.BaseEndResponse
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.util.Logger

internal abstract class DirectCallState : DirectCallStateAction {

    /**
     * State timer length in milliseconds, 60 * 1_000L = 60,000 by default; a subclass init block
     * runs after this initializer, so assigning there overrides it.
     */
    internal var stateTimerDelay: Long = 60 * 1_000L

    /**
     * Used as the bracketed prefix on every log line written by the defaults below.
     */
    abstract val stateName: String

    /**
     * Subclasses start what the state needs here, such as the state timer and sounds, and stop
     * them in onDestroy.
     */
    abstract fun onCreate(context: DirectCallStateManager)

    abstract fun onDestroy(context: DirectCallStateManager)

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        Logger.d("[${this.stateName}] onDialAckReceived(callId: ${context.directCall.callId})")
    }

    override fun accept(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] accept(callId: ${context.directCall.callId})")
    }

    override fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?) {
        Logger.d("[${this.stateName}] onAcceptAckReceived(callId: ${context.directCall.callId}, e: $e)")
    }

    override fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        Logger.d("[${this.stateName}] onAcceptReceived(callId: ${context.directCall.callId})")
    }

    override fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onOtherDeviceAccepted(callId: ${context.directCall.callId})")
        // Only records the end result; moving to another state is left to the subclass.
        context.directCall.setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED)
    }

    override fun end(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] end(callId: ${context.directCall.callId})")
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] unknownEnd(callId: ${context.directCall.callId})")
    }

    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        Logger.d("[${this.stateName}] onEndAckReceived(callId: ${context.directCall.callId}, type: ${response::class.java.simpleName}, e: $e)")
        // A failed acknowledgement is only logged, and nothing is stored on the call.
        if (e == null) {
            context.directCall.setEndedCall(response.endResult, response.endedCallLog)
        }
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        Logger.d("[${this.stateName}] onEndReceived(callId: ${context.directCall.callId}, type: ${command::class.java.simpleName})")
        // A pushed end has no error path, so its end result and call log are always stored.
        context.directCall.setEndedCall(command.endResult, command.endedCallLog)
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        Logger.d("[${this.stateName}] onOfferReceived(callId: ${context.directCall.callId})")
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        Logger.d("[${this.stateName}] onAnswerReceived(callId: ${context.directCall.callId})")
    }

    /**
     * The default only logs, so a state that starts the timer without overriding this does nothing
     * when the timer fires.
     */
    override fun onStateTimeout(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onStateTimeout(callId: ${context.directCall.callId})")
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onConnectionTimeout(callId: ${context.directCall.callId})")
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onIceConnected(callId: ${context.directCall.callId})")
    }

    override fun onIceDisconnected(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onIceDisconnected(callId: ${context.directCall.callId})")
    }

    override fun onIceFailed(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onIceFailed(callId: ${context.directCall.callId})")
    }

    override fun onClosed(context: DirectCallStateManager) {
        Logger.d("[${this.stateName}] onClosed(callId: ${context.directCall.callId})")
    }
}
