/*
 * Manages call audio routing with AudioManager. start saves the current mode, speakerphone and
 * mute state, takes transient focus and switches to communication mode, and stop restores them.
 * Between the two, updateAudioDeviceState recomputes the available devices on each device change
 * or user choice, picks one by priority, routes it through route and setBluetoothSco, and reports
 * changes to the listener given to start. Calls are expected on the main thread, where device
 * callbacks are also delivered.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.internal.util.Logger

/**
 * Routes call audio through android.media.AudioManager: a Bluetooth headset first, then a wired headset, then
 * the user's choice or the default (speakerphone for video calls, earpiece otherwise). Used on the UI thread.
 */
internal class AppRTCAudioManager private constructor(context: Context, isVideoCall: Boolean) {
    private val context = context.applicationContext
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The telephony feature is taken to mean an earpiece exists; without it EARPIECE is never
     * offered and never used as the default.
     */
    private val hasEarpiece = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    /**
     * E.g. a voice call on a device without telephony gets SPEAKERPHONE here through defaultOf.
     */
    private var defaultAudioDevice = defaultOf(if (isVideoCall) AudioDevice.SPEAKERPHONE else AudioDevice.EARPIECE)
    /**
     * Cleared whenever the chosen device drops out of the available set.
     */
    private var userSelectedAudioDevice: AudioDevice? = null
    /**
     * Non-null only between start and stop, so it also serves as the started flag.
     */
    private var events: ((AudioDevice, Set<AudioDevice>) -> Unit)? = null
    /**
     * These three values are captured in start before anything is changed, and stop writes them
     * back.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false
    /**
     * Only set on API 23 and up, where device callbacks exist.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    /**
     * Null before start and after stop.
     */
    var selectedAudioDevice: AudioDevice? = null
        private set
    var audioDevices: Set<AudioDevice> = emptySet()
        private set

    @UiThread
    fun start(events: (AudioDevice, Set<AudioDevice>) -> Unit) {
        // A second start without a stop is ignored, so the saved state is not overwritten with the
        // call's own settings.
        if (this.events != null) return
        this.events = events
        savedAudioMode = audioManager.mode
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager.isMicrophoneMute
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // The microphone is unmuted so the call starts live, whatever the saved mute state was.
        audioManager.isMicrophoneMute = false
        // Below API 23 there is no device callback, so the device set is refreshed only on start
        // and on selectAudioDevice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = updateAudioDeviceState()
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = updateAudioDeviceState()
            }.also { audioManager.registerAudioDeviceCallback(it, Handler(Looper.getMainLooper())) }
        }
        // Runs after events is set, because updateAudioDeviceState returns early without a
        // listener; this call routes and reports the first device.
        updateAudioDeviceState()
    }

    @UiThread
    fun stop() {
        // A stop without a running start does nothing.
        events ?: return
        // Cleared first so that any later updateAudioDeviceState finds no listener and changes
        // nothing.
        events = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
        }
        deviceCallback = null
        // SCO is only started by route, so it is stopped here only when Bluetooth is the current
        // device.
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) setBluetoothSco(false)
        audioManager.isSpeakerphoneOn = savedIsSpeakerPhoneOn
        audioManager.isMicrophoneMute = savedIsMicrophoneMute
        audioManager.mode = savedAudioMode
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(null)
        // Reset so that a later start reroutes from scratch: the first device differs from null,
        // so route runs again.
        selectedAudioDevice = null
        audioDevices = emptySet()
    }

    /** Sets the device used when neither a headset nor a user choice applies, without re-routing now. */
    fun setDefaultAudioDeviceWithoutUpdate(device: AudioDevice) {
        // Takes effect at the next updateAudioDeviceState, such as a device change or a
        // selectAudioDevice call.
        defaultAudioDevice = defaultOf(device)
    }

    /** False if [device] is not available. */
    @UiThread
    fun selectAudioDevice(device: AudioDevice): Boolean {
        // Checked against the last computed set; before start that set is empty, so every call
        // returns false.
        if (device !in audioDevices) return false
        // The choice overrides the headset priority until the device leaves the set.
        userSelectedAudioDevice = device
        updateAudioDeviceState()
        return true
    }

    /**
     * Only EARPIECE is remapped; any other device is kept even if absent, and
     * updateAudioDeviceState then falls back to SPEAKERPHONE.
     */
    private fun defaultOf(device: AudioDevice) =
        if (device == AudioDevice.EARPIECE && !hasEarpiece) AudioDevice.SPEAKERPHONE else device

    private fun updateAudioDeviceState() {
        // Does nothing when not started.
        val listener = events ?: return
        // Bluetooth is detected only through SCO outputs on API 23 and up, so older devices never
        // list BLUETOOTH.
        val bluetooth = hasDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // Wired covers headsets, headphones and USB headsets; below API 23 it falls back to the
        // deprecated isWiredHeadsetOn.
        @Suppress("DEPRECATION")
        val wired = hasDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && audioManager.isWiredHeadsetOn)
        // Insertion order follows priority, so listeners see Bluetooth first.
        val devices = LinkedHashSet<AudioDevice>()
        if (bluetooth) devices.add(AudioDevice.BLUETOOTH)
        // A wired headset replaces both speakerphone and earpiece; e.g. with Bluetooth and a wired
        // headset present, the set is {BLUETOOTH, WIRED_HEADSET}.
        if (wired) {
            devices.add(AudioDevice.WIRED_HEADSET)
        } else {
            devices.add(AudioDevice.SPEAKERPHONE)
            if (hasEarpiece) devices.add(AudioDevice.EARPIECE)
        }
        // A null choice also counts as not in devices and simply stays null.
        if (userSelectedAudioDevice !in devices) userSelectedAudioDevice = null
        // Order is the user choice, then Bluetooth, then wired, then the default if available,
        // else speakerphone. E.g. with Bluetooth and wired present and no choice the result is
        // BLUETOOTH, and after choosing WIRED_HEADSET it is WIRED_HEADSET.
        val device = userSelectedAudioDevice ?: when {
            bluetooth -> AudioDevice.BLUETOOTH
            wired -> AudioDevice.WIRED_HEADSET
            else -> if (defaultAudioDevice in devices) defaultAudioDevice else AudioDevice.SPEAKERPHONE
        }
        // Computed before either field is overwritten, since both comparisons need the old values.
        val changed = device != selectedAudioDevice || devices != audioDevices
        audioDevices = devices
        // route runs before selectedAudioDevice is updated because it reads the old value to
        // decide whether to stop SCO.
        if (device != selectedAudioDevice) route(device)
        selectedAudioDevice = device
        Logger.d("[AppRTCAudioManager] device: $device, available: $devices")
        // The listener is called only when the device or the set changed, so callbacks that change
        // nothing stay silent.
        if (changed) listener(device, devices)
    }

    private fun route(device: AudioDevice) {
        // Leaving Bluetooth stops SCO; switching between two non-Bluetooth devices leaves SCO
        // alone.
        if (device == AudioDevice.BLUETOOTH) {
            setBluetoothSco(true)
        } else if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            setBluetoothSco(false)
        }
        // Speakerphone is on only for SPEAKERPHONE; earpiece, headsets and Bluetooth all turn it
        // off.
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKERPHONE
    }

    @Suppress("DEPRECATION")
    private fun setBluetoothSco(on: Boolean) {
        if (on) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = on
    }

    /**
     * Always false below API 23, where getDevices does not exist.
     */
    private fun hasDevice(vararg types: Int): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in types }

    companion object {
        /**
         * This is the only way to construct an instance, because the constructor is private.
         */
        @JvmStatic
        fun create(context: Context, isVideoCall: Boolean): AppRTCAudioManager = AppRTCAudioManager(context, isVideoCall)
    }
}
