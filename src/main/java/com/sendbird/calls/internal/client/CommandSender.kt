/*
 * Contract that CommandRouter implements: sending requests with an optional callback, replaying
 * call command lists, setting the session token, teardown and push intake.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.Request

interface CommandSender {
    fun send(request: Request?, handler: ((Command?, SendBirdException?) -> Unit)?)
    fun retrieveCommands(callIds: List<String>)
    fun setSessionToken(sessionToken: String)
    fun destroy()
    fun onPushMessageReceived(command: Command)
}
