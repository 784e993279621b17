/*
 * Hands the resulting custom items and the deleted keys to the optional handler with no error;
 * either value may be null.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class DeleteCustomItemsSuccess(
    private val handler: CustomItemsHandler?,
    private val customItems: Map<String, String>?,
    private val affectedKeys: List<String>?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(customItems, affectedKeys, null)
    }
}
