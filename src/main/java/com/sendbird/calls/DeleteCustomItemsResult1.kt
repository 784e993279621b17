package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Passes on the server's items and deleted keys with no error; either may be null.
 */
internal class DeleteCustomItemsResult1(
    private val handler: CustomItemsHandler?,
    private val result: Map<String, String>?,
    private val affectedKeys: List<String>?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(result, affectedKeys, null)
    }
}
