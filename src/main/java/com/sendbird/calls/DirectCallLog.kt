/*
 * Holds one direct call's log as a Gson-mapped, Serializable record. The ended-by, caller and
 * callee getters each scan the participants list, return the first match, and return null when
 * nothing matches or the list is empty.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents the call log data of a [DirectCall].
 */
class DirectCallLog(
    @SerializedName("call_id")
    val callId: String? = null,

    @SerializedName("started_at")
    val startedAt: Long = 0,

    @SerializedName("ended_at")
    val endedAt: Long = 0,

    @SerializedName("duration")
    val duration: Long = 0,

    @SerializedName("user_role")
    val myRole: DirectCallUserRole? = null,

    @SerializedName("ended_by")
    val endedUserId: String? = null,

    @SerializedName("participants")
    val users: List<DirectCallUser> = emptyList(),

    @SerializedName("end_result")
    val endResult: DirectCallEndResult = DirectCallEndResult.NONE,

    @SerializedName("is_video_call")
    val isVideoCall: Boolean = false,

    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null,

    val isFromServer: Boolean = true
) : Serializable {
    /**
     * Gets a [DirectCallUser] instance of the user who ended the call.
     */
    val endedBy: DirectCallUser?
        get() {
            // The first participant whose userId equals endedUserId is returned, so with duplicate
            // ids the later ones are never reached.
            for (user in users) {
                if (user.userId == endedUserId) {
                    return user
                }
            }
            return null
        }

    /**
     * Gets a [DirectCallUser] instance of the caller.
     */
    val caller: DirectCallUser?
        get() {
            // Only the first participant with the CALLER role is returned, so a second caller in
            // the list stays hidden.
            for (user in users) {
                if (user.role == DirectCallUserRole.CALLER) {
                    return user
                }
            }
            return null
        }

    /**
     * Gets a [DirectCallUser] instance of the callee.
     */
    val callee: DirectCallUser?
        get() {
            for (user in users) {
                if (user.role == DirectCallUserRole.CALLEE) {
                    return user
                }
            }
            return null
        }

    /**
     * Filled from the call_relay field; the private setter keeps code outside this class from
     * changing it.
     */
    @SerializedName("call_relay")
    internal var relayProtocol: String? = null
        private set
}
