/*
 * Reports a custom-items failure to the handler with null items and keys and an exception built
 * from the string "callId".
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class UpdateCustomItemsFailure(
    private val handler: CustomItemsHandler?
) : () -> Unit? {
    override fun invoke(): Unit? {
        return handler?.onResult(null, null, SendBirdException.getSendBirdException("callId"))
    }
}
