package com.sendbird.calls.internal.command

/**
 * The callee accepted; the caller now sends its offer.
 */
internal class AcceptPushCommand : CallPushCommand(Constants.CALL, Constants.TYPE_ACCEPT)
