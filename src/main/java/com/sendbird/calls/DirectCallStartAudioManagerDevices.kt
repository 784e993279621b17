/*
 * Forwards the current audio device and the set of available devices to the call's listener, if
 * one is set.
 */
package com.sendbird.calls

internal class DirectCallStartAudioManagerDevices(private val call: DirectCall) :
    (AudioDevice?, Set<AudioDevice>) -> Unit {

    override fun invoke(device: AudioDevice?, availableDevices: Set<AudioDevice>) {
        call.audioDeviceChangeListener?.invoke(device, availableDevices)
    }
}
