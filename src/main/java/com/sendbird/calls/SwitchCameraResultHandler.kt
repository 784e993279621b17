/*
 * Forwards each result, error or null, to the wrapped handler inside
 * SendBirdCall.runOnThreadOption; a null wrapped handler drops it.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

class SwitchCameraResultHandler(
    private val handler: CompletionHandler?
) : CompletionHandler {
    override fun onResult(e: SendBirdException?) {
        SendBirdCall.runOnThreadOption {
            handler?.onResult(e)
        }
    }
}
