package com.sendbird.calls.internal.command

/**
 * A command this side sends.
 */
interface Request : Command
