package com.sendbird.calls

/**
 * Parameters used upon accepting a call.
 */
class AcceptParams {

    /**
     * Stays null until setCallOptions is called; no default CallOptions is created here.
     */
    internal var callOptions: CallOptions? = null

    /**
     * Sets the [CallOptions] to accept the call.
     *
     * @param callOptions A [CallOptions] instance that contains optional configuration parameters to be set for the call.
     * @return This [AcceptParams] instance for chaining.
     */
    fun setCallOptions(callOptions: CallOptions): AcceptParams = apply {
        this.callOptions = callOptions
    }

}
