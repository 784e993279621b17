package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Used for any reply that is not a DeleteCustomItemsResponse; reports error 1800208 with no data.
 */
internal class DeleteCustomItemsResult2(
    private val handler: CustomItemsHandler?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(
            null,
            null,
            SendBirdException.getSendBirdException(
                1800208
            )
        )
    }
}
