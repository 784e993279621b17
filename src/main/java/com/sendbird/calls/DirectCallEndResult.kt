package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Represents the call end result of a [DirectCall].
 */
enum class DirectCallEndResult {

    /**
     * No call end result data.
     */
    @SerializedName("none")
    NONE,

    /**
     * The call was missed.
     */
    @SerializedName("no_answer")
    NO_ANSWER,

    /**
     * The call was canceled.
     */
    @SerializedName("canceled")
    CANCELED,

    /**
     * The call was declined.
     */
    @SerializedName("declined")
    DECLINED,

    /**
     * The call was completed. Call establishment and termination both went successfully.
     */
    @SerializedName("completed")
    COMPLETED,

    /**
     * The call was timed out without connecting. (ERROR)
     */
    @SerializedName("timed_out")
    TIMED_OUT,

    /**
     * The signaling connection was lost while the call was in connecting. (ERROR)
     */
    @SerializedName("connection_lost")
    CONNECTION_LOST,

    /**
     * Unknown error. (ERROR)
     */
    @SerializedName("unknown")
    UNKNOWN,

    /**
     * Failed to make a call. (ERROR)
     */
    DIAL_FAILED,

    /**
     * Failed to accept a call. (ERROR)
     */
    ACCEPT_FAILED,

    /**
     * The call was accepted on other device.
     */
    OTHER_DEVICE_ACCEPTED;

    /**
     * Lowercases the name, so NO_ANSWER prints as "no_answer", matching its serialized name.
     * DIAL_FAILED prints as "dial_failed".
     */
    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
