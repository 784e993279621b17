package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

interface CompletionHandler {
    /**
     * e is null on success.
     */
    fun onResult(e: SendBirdException?)
}
