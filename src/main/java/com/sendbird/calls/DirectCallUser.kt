/*
 * Copies a User's fields into the User base and adds that user's role in the direct call,
 * serialized as "role".
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

class DirectCallUser internal constructor(
    user: User,
    role: DirectCallUserRole
) : User(
    user.userId,
    user.nickname,
    user.profileUrl,
    user.metaData,
    user.isActive
) {
    @SerializedName("role")
    val role: DirectCallUserRole = role
}
