/*
 * Gson fills every field from the dial payload; when a key is missing, each object field stays
 * null and isVideoCall stays false.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * An incoming call. CommandFactory copies the envelope's delivery_info into the payload.
 */
internal class DialPushCommand : CallPushCommand(Constants.CALL, Constants.TYPE_DIAL) {
    @SerializedName("is_video_call")
    val isVideoCall: Boolean = false

    @SerializedName("caller")
    val caller: DirectCallUser? = null

    @SerializedName("callee")
    val callee: DirectCallUser? = null

    /**
     * These are the custom items the caller attached, null when the payload has no custom_items.
     */
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    /**
     * The caller's starting audio and video flags, in the same Constraints type that DialRequest
     * sends.
     */
    @SerializedName("constraints")
    val constraints: Constraints? = null

    @SerializedName("turn_credential")
    val turnCredential: TurnCredential? = null

    @SerializedName("delivery_info")
    val deliveryInfo: DeliveryInfo? = null

    /**
     * A short-lived token, the kind DialReceivedRequest sends in place of a session token.
     */
    @SerializedName("short_lived_token")
    val shortLivedToken: String? = null
}
