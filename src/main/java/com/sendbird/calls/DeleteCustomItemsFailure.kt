/*
 * Reports a delete failure to the optional handler with no items, no keys and an error built from
 * "callId".
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class DeleteCustomItemsFailure(
    private val handler: CustomItemsHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(
            null,
            null,
            SendBirdException.getSendBirdException("callId")
        )
    }
}
