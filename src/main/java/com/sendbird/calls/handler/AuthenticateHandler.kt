package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User

interface AuthenticateHandler {
    /**
     * The signed-in user, or null with the error.
     */
    fun onResult(user: User?, e: SendBirdException?)
}
