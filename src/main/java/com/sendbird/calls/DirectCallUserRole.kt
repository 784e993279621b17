package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

enum class DirectCallUserRole {
    @SerializedName("caller")
    CALLER,

    @SerializedName("callee")
    CALLEE;

    /**
     * The serialized name, as sent on the wire: "caller" or "callee".
     */
    override fun toString(): String {
        return super.toString().lowercase(Locale.getDefault())
    }
}
