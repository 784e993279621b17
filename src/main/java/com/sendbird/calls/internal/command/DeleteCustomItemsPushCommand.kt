package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The call's full custom items after the other party's change, and the keys it changed.
 */
internal class DeleteCustomItemsPushCommand : CallPushCommand(Constants.COMM, Constants.TYPE_CUSTOM_ITEMS_DELETE) {
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    @SerializedName("deleted_keys")
    val deletedKeys: List<String>? = null

    @SerializedName("affected_at")
    val affectedAt: Long = 0
}
