/*
 * Gson fills this SGNL offer push; sdp is null when absent and otherwise still needs decoding
 * before use.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The other party's compressed sdp.
 */
internal class OfferPushCommand : CallPushCommand(Constants.SGNL, Constants.TYPE_OFFER) {
    @SerializedName("sdp")
    val sdp: String? = null
}
