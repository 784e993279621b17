package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdException

interface DialHandler {
    /**
     * The placed call once the server took it, or null with the error.
     */
    fun onResult(call: DirectCall?, e: SendBirdException?)
}
