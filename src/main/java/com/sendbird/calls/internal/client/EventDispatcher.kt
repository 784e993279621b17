/*
 * Keeps registered listeners and calls each one, in registration order, with every dispatched
 * command, while holding the list's lock.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Command

class EventDispatcher {
    private val listeners: MutableList<((Command) -> Unit)> = mutableListOf()

    internal fun listen(listener: (Command) -> Unit) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    internal fun dispatch(command: Command) {
        synchronized(listeners) {
            listeners.forEach { it(command) }
        }
    }
}
