/*
 * Base class for the callbacks of one call. Each open method does nothing by default, so a
 * subclass overrides only the events it handles.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.DirectCall

/**
 * Events of one call. Only onConnected and onEnded must be implemented.
 */
abstract class DirectCallListener {
    open fun onEstablished(call: DirectCall) {}

    abstract fun onConnected(call: DirectCall)

    open fun onReconnecting(call: DirectCall) {}

    open fun onReconnected(call: DirectCall) {}

    abstract fun onEnded(call: DirectCall)

    /**
     * updatedKeys lists the keys that changed, not the whole item map.
     */
    open fun onCustomItemsUpdated(call: DirectCall, updatedKeys: List<String>) {}

    open fun onCustomItemsDeleted(call: DirectCall, deletedKeys: List<String>) {}

    open fun onRemoteVideoSettingsChanged(call: DirectCall) {}

    open fun onLocalVideoSettingsChanged(call: DirectCall) {}

    open fun onRemoteAudioSettingsChanged(call: DirectCall) {}

    open fun onRemoteRecordingStatusChanged(call: DirectCall) {}

    /**
     * currentAudioDevice may be null. availableAudioDevices is passed as a mutable set.
     */
    open fun onAudioDeviceChanged(
        call: DirectCall,
        currentAudioDevice: AudioDevice?,
        availableAudioDevices: MutableSet<AudioDevice>
    ) {}
}
