package com.sendbird.calls

/**
 * Parameters used to configure a call.
 *
 * @see DialParams
 * @see AcceptParams
 */
class CallOptions {

    /**
     * Both views stay null unless their setters are called, and each setter replaces any earlier
     * view.
     */
    internal var localVideoView: SendBirdVideoView? = null
    internal var remoteVideoView: SendBirdVideoView? = null
    /**
     * Video, audio and front camera all default to true, so a fresh instance enables each of them.
     */
    internal var videoEnabled = true
    internal var audioEnabled = true
    internal var frontCamera = true
    /**
     * Width, height and fps start at zero, and no setter here changes them.
     */
    internal var videoWidth = 0
    internal var videoHeight = 0
    internal var videoFps = 0

    /**
     * Sets the [SendBirdVideoView] used for the local video.
     *
     * @param videoView A view of the [SendBirdVideoView] class.
     * @return This [CallOptions] instance for chaining.
     */
    fun setLocalVideoView(videoView: SendBirdVideoView): CallOptions = apply {
        this.localVideoView = videoView
    }

    /**
     * Sets the [SendBirdVideoView] used for the remote video.
     *
     * @param videoView A view of the [SendBirdVideoView] class.
     * @return This [CallOptions] instance for chaining.
     */
    fun setRemoteVideoView(videoView: SendBirdVideoView): CallOptions = apply {
        this.remoteVideoView = videoView
    }

    /**
     * Sets whether to enable video for the call.
     *
     * @param videoEnabled `true` if video is to be used for the call, and `false` if not.
     * @return This [CallOptions] instance for chaining.
     */
    fun setVideoEnabled(videoEnabled: Boolean): CallOptions = apply {
        this.videoEnabled = videoEnabled
    }

    /**
     * Sets whether to enable audio for the call.
     *
     * @param audioEnabled `true` if audio is to be used for the call, and `false` if not.
     * @return This [CallOptions] instance for chaining.
     */
    fun setAudioEnabled(audioEnabled: Boolean): CallOptions = apply {
        this.audioEnabled = audioEnabled
    }

    /**
     * Sets whether the front camera is used as the default.
     *
     * @param asDefault `true` if the front camera is to be used as default, and `false` if not.
     * @return This [CallOptions] instance for chaining.
     */
    fun setFrontCameraAsDefault(asDefault: Boolean): CallOptions = apply {
        this.frontCamera = asDefault
    }

}
