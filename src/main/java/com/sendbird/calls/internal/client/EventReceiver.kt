/*
 * Routes incoming commands to the EventDispatcher. Push commands first pass through a
 * de-duplicator built from the context, while internal and other commands go straight through. The
 * plain dispatch path also logs the command's class name.
 */
package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.util.Logger

internal class EventReceiver(
    context: Context,
    private val eventDispatcher: EventDispatcher,
) {
    private val deDuplicator: EventDeDuplicator = EventDeDuplicator(context)

    internal fun onPushCommandReceived(command: PushCommand) {
        // A push whose message id the de-duplicator reports as already processed is only logged
        // and never dispatched.
        if (deDuplicator.isProcessed(command.messageId)) {
            Logger.d("[EventReceiver] onPushCommandReceived() => Ignored")
        } else {
            eventDispatcher.dispatch(command)
        }
    }

    internal fun dispatchInternalCommand(command: InternalCommand) {
        eventDispatcher.dispatch(command)
    }

    internal fun dispatch(command: Command) {
        Logger.d("[EventReceiver] command: ${command::class.java.simpleName}")
        eventDispatcher.dispatch(command)
    }
}
