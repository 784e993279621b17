/*
 * Handles the reply to a custom-items update. If there is no error and the response has items,
 * they are stored on the call with affectedAt; the handler then gets items, updated keys and error
 * either way. Any other reply type goes to the handler as an error, keeping e if given and
 * otherwise using a fixed error code.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.UpdateCustomItemsResponse

internal class UpdateCustomItemsCallback(
    private val call: DirectCall,
    private val handler: CustomItemsHandler?
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(command: Command?, e: SendBirdException?) {
        if (command is UpdateCustomItemsResponse) {
            val customItems = command.customItems
            val updatedKeys = command.updatedKeys
            val affectedAt = command.affectedAt
            if (e == null && customItems != null) {
                call.setCustomItems(customItems, affectedAt)
            }

            SendBirdCall.runOnThreadOption {
                handler?.onResult(customItems, updatedKeys, e)
            }
        } else {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, null, e ?: SendBirdException.getSendBirdException(1800208))
            }
        }
    }
}
