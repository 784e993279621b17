package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Used for any reply that is not a DeleteCustomItemsResponse; reports the request's error, or 1800208 if there
 * is none, with no data.
 */
internal class DeleteCustomItemsReplyFailure(
    private val handler: CustomItemsHandler?,
    private val e: SendBirdException?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(
            null,
            null,
            e ?: SendBirdException.getSendBirdException(
                1800208
            )
        )
    }
}
