package com.sendbird.calls.internal.command

/**
 * A server reply to a request.
 */
internal interface Response : Command
