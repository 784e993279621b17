package com.sendbird.calls.internal

import com.sendbird.calls.User

/**
 * The signed-in user, null while nobody is authenticated.
 */
internal class UserContainer {
    @Volatile
    var currentUser: User? = null
}
