/*
 * Server push saying a call's connection was lost; CommandFactory builds it for CALL with
 * TYPE_CONNECTION_LOST, and it reports CONNECTION_LOST as its end result.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult

internal class ConnectionLostPushCommand : BaseEndPushCommand {
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.CONNECTION_LOST

    constructor() : super(Constants.CALL, Constants.TYPE_CONNECTION_LOST)
}
