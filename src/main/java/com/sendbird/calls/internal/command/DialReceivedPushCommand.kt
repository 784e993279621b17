package com.sendbird.calls.internal.command

/**
 * The callee's device got the dial and is ringing.
 */
internal class DialReceivedPushCommand : CallPushCommand(Constants.CALL, Constants.TYPE_DIAL_RCV)
