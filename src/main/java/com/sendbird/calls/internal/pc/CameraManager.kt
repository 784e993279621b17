/*
 * Lists the phone's cameras through WebRTC's Camera2 or Camera1 enumerator, keeps those that pass
 * canCauseCrash as VideoDevice entries, and opens and switches the capturer for them. The device
 * list is filled once, from init. createVideoCapturer must run before either switchCamera overload
 * does anything, because it stores the capturer that the switch calls need. It also attaches an
 * events handler that moves cameraState and fires the disconnect listener. Switching is guarded by
 * an AtomicBoolean that is set before the switch starts and cleared in both switch callbacks.
 */
package com.sendbird.calls.internal.pc

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.text.TextUtils
import android.util.AndroidException
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.internal.util.Logger
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraEventsHandler
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler
import org.webrtc.VideoCapturer

class CameraManager(private val context: Context) {

    /**
     * Only the capturer's events handler changes this. It starts at IDLE, becomes OPENED on
     * onCameraOpening, and DISCONNECTED is not overwritten by a later close.
     */
    enum class CameraState { IDLE, OPENED, DISCONNECTED, CLOSED }

    /**
     * Stays null below API 21, so getCameraCharacteristics then always returns null.
     */
    private var camera2Manager: android.hardware.camera2.CameraManager? = null

    /**
     * Assigned in updateVideoDevices, which init calls, so it is set before createVideoCapturer
     * can use it.
     */
    private lateinit var cameraEnumerator: CameraEnumerator
    private var cameraVideoCapturer: CameraVideoCapturer? = null
    private val _videoDevices = Collections.synchronizedList(mutableListOf<VideoDevice>())
    var currentVideoDevice: VideoDevice? = null
        private set
    private val isSwitchingCamera = AtomicBoolean(false)
    var cameraState: CameraState = CameraState.IDLE
        private set
    private var cameraDisconnectedListener: (() -> Unit)? = null
    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    val videoDevices: List<VideoDevice> get() {
        return _videoDevices.toList()
    }
    /**
     * With no current device, null compares unequal to FRONT, so this yields false rather than
     * null.
     */
    val isFrontCamera: Boolean? get() {
        return currentVideoDevice?.position == VideoDevice.Position.FRONT
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2Manager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        }
        updateVideoDevices()
    }

    fun createVideoCapturer(context: Context, useFrontCamera: Boolean): VideoCapturer? {
        Logger.d("[CameraManager] createVideoCapturer")

        // Runtime permission checks apply only from API 23. On older versions the capturer is
        // created without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkCallingOrSelfPermission(permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("[CameraManager] CAMERA permission not granted.")
            return null
        }

        // With no devices, no capturer is stored, so later switchCamera calls fail with 1800401.
        if (_videoDevices.size == 0) {
            Logger.d("[CameraManager] createVideoCapturer() videoDevices is empty.")
            return null
        }

        val cameraEventsHandler: CameraEventsHandler = object : CameraEventsHandler {
            override fun onCameraError(s: String) {
                Logger.d("[CameraManager] onCameraError(s: $s)")
            }

            override fun onCameraDisconnected() {
                Logger.d("[CameraManager] onCameraDisconnected()")
                cameraState = CameraState.DISCONNECTED
                cameraDisconnectedListener?.invoke()
            }

            override fun onCameraFreezed(s: String) {
                Logger.d("[CameraManager] onCameraFreeze(s: $s)")
            }

            override fun onCameraOpening(s: String) {
                Logger.d("[CameraManager] onCameraOpening(s: $s)")
                cameraState = CameraState.OPENED
            }

            override fun onFirstFrameAvailable() {
                Logger.d("[CameraManager] onFirstFrameAvailable()")
            }

            override fun onCameraClosed() {
                Logger.d("[CameraManager] onCameraClosed()")
                // Keeps DISCONNECTED when a close follows a disconnect, so callers can tell the
                // two endings apart.
                if (cameraState != CameraState.DISCONNECTED) {
                    cameraState = CameraState.CLOSED
                }
            }
        }

        // The first device with the requested facing wins. UNSPECIFIED devices never match here
        // and can only be reached through the fallback below.
        for (device in _videoDevices) {
            if (useFrontCamera && device.position == VideoDevice.Position.FRONT) {
                currentVideoDevice = device
                cameraVideoCapturer = cameraEnumerator.createCapturer(device.deviceName, cameraEventsHandler)
                return cameraVideoCapturer
            } else if (!useFrontCamera && device.position == VideoDevice.Position.BACK) {
                currentVideoDevice = device
                cameraVideoCapturer = cameraEnumerator.createCapturer(device.deviceName, cameraEventsHandler)
                return cameraVideoCapturer
            }
        }
        // Fallback example: front is requested but the list is [BACK, UNSPECIFIED], so the BACK
        // device at index 0 is used.
        currentVideoDevice = _videoDevices[0]
        cameraVideoCapturer = cameraEnumerator.createCapturer(_videoDevices[0].deviceName, cameraEventsHandler)
        return cameraVideoCapturer
    }

    // Switches to the next usable device after the current one, wrapping around.
    fun switchCamera(handler: ((SendBirdException?) -> Unit)?) {
        // Worked example: devices [A, B, C] with current B at index 1. i=1 gives index 2 (C), i=2
        // gives 0 (A), i=3 gives 1 (B). If the current device is null or not in the list, indexOf
        // returns -1, so i=1 starts at index 0.
        var device: VideoDevice? = null
        if (_videoDevices.size > 0) {
            val currentIndex = _videoDevices.indexOf(currentVideoDevice)
            var found = false
            for (i in 1.._videoDevices.size) {
                val nextIndex = (currentIndex + i) % _videoDevices.size
                val nextDevice = _videoDevices[nextIndex]
                // The first candidate that passes canCauseCrash is taken, so normally the device
                // right after the current one.
                if (!canCauseCrash(nextDevice)) {
                    device = nextDevice
                    found = true
                    break
                }
            }
            // When no candidate passes, the overload below receives null and reports 1800401.
            if (!found) {
                device = null
            }
        }
        switchCamera(device, handler)
    }

    fun switchCamera(
        device: VideoDevice?,
        handler: ((SendBirdException?) -> Unit)?
    ) {
        Logger.d("[CameraManager] switchCamera. device => $device")
        // The capturer is null if createVideoCapturer was never called or returned null. Either
        // case ends here with 1800401.
        if (cameraVideoCapturer == null || device == null || _videoDevices.size == 0) {
            handler?.invoke(SendBirdException.getSendBirdException(1800401))
            return
        }

        // A request made while a switch is pending gets 1800400 and does not start a second
        // switch.
        if (isSwitchingCamera.get()) {
            handler?.invoke(SendBirdException.getSendBirdException(1800400))
        } else {
            val cameraSwitchHandler: CameraSwitchHandler = object : CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // The current device changes only on success. On error it still names the
                    // previous camera.
                    currentVideoDevice = device
                    Logger.d("[CameraManager] onCameraSwitchDone. currentDevice => $currentVideoDevice")
                    isSwitchingCamera.set(false)
                    handler?.invoke(null)
                }

                override fun onCameraSwitchError(s: String) {
                    Logger.e("[CameraManager] onCameraSwitchError() => $s")
                    isSwitchingCamera.set(false)
                    handler?.invoke(SendBirdException.getSendBirdException(1800401))
                }
            }

            // Set before the call so that either callback can clear it, even if that callback runs
            // right away.
            isSwitchingCamera.set(true)
            cameraVideoCapturer?.switchCamera(cameraSwitchHandler, device.deviceName)
        }
    }

    /**
     * Replaces any earlier listener. onCameraDisconnected invokes it after setting DISCONNECTED.
     */
    fun setCameraDisconnectedListener(listener: () -> Unit) {
        cameraDisconnectedListener = listener
    }

    private fun updateVideoDevices() {
        Logger.d("[CameraManager] updateVideoDevices()")
        _videoDevices.clear()
        // Camera2 is preferred when supported. The enumerator chosen here is also the one that
        // later creates capturers.
        cameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        for (deviceName in cameraEnumerator.deviceNames) {
            // Back facing is tested first, so a name reporting both facings counts as BACK.
            val position =
                if (cameraEnumerator.isBackFacing(deviceName)) VideoDevice.Position.BACK
                else if (cameraEnumerator.isFrontFacing(deviceName)) VideoDevice.Position.FRONT
                else VideoDevice.Position.UNSPECIFIED
            // Characteristics may be null, which makes canCauseCrash accept the device.
            val videoDevice = VideoDevice.createVideoDevice(deviceName, position, getCameraCharacteristics(deviceName))
            if (!canCauseCrash(videoDevice)) {
                _videoDevices.add(videoDevice)
            }
        }
    }

    private fun getCameraCharacteristics(deviceName: String): CameraCharacteristics? {
        var cameraCharacteristics: CameraCharacteristics? = null
        // Lookup exceptions are swallowed and give null, so that device is kept as usable rather
        // than dropped.
        if (camera2Manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                cameraCharacteristics = camera2Manager?.getCameraCharacteristics(deviceName)
            } catch (e: AndroidException) {
            } catch (e: IllegalArgumentException) { }
        }
        return cameraCharacteristics
    }

    /**
     * Linear search by name. TextUtils.equals treats two nulls as equal. Returns null when no
     * device matches.
     */
    private fun getVideoDevice(deviceName: String): VideoDevice? {
        for (device in _videoDevices) {
            if (TextUtils.equals(device.deviceName, deviceName)) {
                return device
            }
        }
        return null
    }

    // A device whose camera offers no SurfaceTexture output sizes is treated as unusable.
    private fun canCauseCrash(videoDevice: VideoDevice?): Boolean {
        // A null device or one without characteristics counts as safe.
        videoDevice?.cameraCharacteristics ?: return false
        // Below API 21 the stream configuration map cannot be read, so every device counts as
        // safe.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoDevice.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceTexture::class.java) == null
        } else {
            false
        }
    }
}
