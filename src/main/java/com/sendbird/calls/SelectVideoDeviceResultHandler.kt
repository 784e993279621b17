/*
 * Wraps a CompletionHandler so that each result is posted through SendBirdCall.runOnThreadOption.
 * The post happens even when the wrapped handler is null, and then it does nothing.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler

internal class SelectVideoDeviceResultHandler(
    private val handler: CompletionHandler?,
) : CompletionHandler {
    override fun onResult(e: SendBirdException?) {
        SendBirdCall.runOnThreadOption(object : () -> Unit {
            override fun invoke() {
                handler?.onResult(e)
            }
        })
    }
}
