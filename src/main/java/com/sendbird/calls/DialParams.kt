package com.sendbird.calls

/**
 * Parameters used upon dialing a call.
 */
class DialParams(internal val calleeId: String) {

    internal var isVideoCall = false
    /**
     * A default CallOptions exists from construction, so this is never null; setCallOptions
     * replaces the whole instance rather than merging.
     */
    internal var callOptions = CallOptions()
    /**
     * Null means no custom items were set; the map may also hold null values.
     */
    internal var customItems: Map<String, String?>? = null

    /**
     * Sets whether the call is a video call.
     *
     * @param isVideoCall `true` if the call is a video call, and `false` if not.
     * @return This [DialParams] instance for chaining.
     */
    fun setVideoCall(isVideoCall: Boolean): DialParams = apply {
        this.isVideoCall = isVideoCall
    }

    /**
     * Sets custom call options for the call.
     *
     * @param callOptions A [CallOptions] instance that contains optional configuration parameters to be set for the call.
     * @return This [DialParams] instance for chaining.
     */
    fun setCallOptions(callOptions: CallOptions): DialParams = apply {
        this.callOptions = callOptions
    }

    /**
     * Sets custom items for the call.
     *
     * @param customItems The custom data to be set.
     * @return This [DialParams] instance for chaining.
     */
    fun setCustomItems(customItems: Map<String, String?>?): DialParams = apply {
        this.customItems = customItems
    }

}
