package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall

/**
 * Told of incoming calls.
 */
abstract class SendBirdCallListener {
    abstract fun onRinging(call: DirectCall)
}
