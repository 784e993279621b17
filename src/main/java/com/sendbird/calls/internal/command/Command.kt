package com.sendbird.calls.internal.command

/**
 * Anything sent to or received from the calls server, or passed between the client's own parts.
 */
interface Command
