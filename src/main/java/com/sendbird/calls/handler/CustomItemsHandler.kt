package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

interface CustomItemsHandler {
    /**
     * The call's custom items after the change and the keys it changed, or the error.
     */
    fun onResult(customItems: Map<String, String>?, affectedKeys: List<String>?, e: SendBirdException?)
}
