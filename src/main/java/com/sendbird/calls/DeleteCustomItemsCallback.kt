/*
 * Handles the server reply to a custom-items delete. A DeleteCustomItemsResponse is applied to the
 * call and reported as success, and any other reply, including null, is reported as failure. Both
 * outcomes reach the handler through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DeleteCustomItemsResponse

internal class DeleteCustomItemsCallback(
    private val call: DirectCall,
    private val handler: CustomItemsHandler?,
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(command: Command?, e: SendBirdException?) {
        if (command is DeleteCustomItemsResponse) {
            val customItems = command.customItems
            val deletedKeys = command.deletedKeys
            val affectedAt = command.affectedAt
            // Items are stored on the call, stamped with affectedAt, only when there is no error
            // and the reply carries a map. The handler still gets the success result either way.
            if (e == null && customItems != null) {
                call.setCustomItems(customItems, affectedAt)
            }
            SendBirdCall.runOnThreadOption(
                DeleteCustomItemsSuccess(
                    handler,
                    customItems,
                    deletedKeys
                )
            )
        } else {
            SendBirdCall.runOnThreadOption(
                DeleteCustomItemsReplyFailure(
                    handler,
                    e
                )
            )
        }
    }
}
