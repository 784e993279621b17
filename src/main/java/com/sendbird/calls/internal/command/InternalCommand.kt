package com.sendbird.calls.internal.command

/**
 * A command made on this side and dispatched to the event listeners.
 */
internal interface InternalCommand : Command
