package com.sendbird.calls

/**
 * An audio output route for a call.
 */
enum class AudioDevice {
    SPEAKERPHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH
}
