// Stand-in for the Android WebRTC library (org.webrtc): camera enumerators and capturers. Each enumerator lists a
// back and a front camera; a capturer opens and switches between them but has no camera to take frames from.
package org.webrtc

import android.content.Context
import android.os.Build

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?, cameraName: String)
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}

abstract class StandInCameraEnumerator internal constructor(private val back: String, private val front: String) :
    CameraEnumerator {
    /**
     * The device names are a fixed back-and-front pair in this stub, unlike WebRTC, whose
     * enumerators list the device's actual cameras.
     */
    override val deviceNames: Array<String> get() = arrayOf(back, front)
    override fun isFrontFacing(deviceName: String) = deviceName == front
    override fun isBackFacing(deviceName: String) = deviceName == back
    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?
    ): CameraVideoCapturer = CameraCapturer(deviceName, eventsHandler, this)
}

class Camera1Enumerator @JvmOverloads constructor(captureToTexture: Boolean = true) :
    StandInCameraEnumerator("Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270")

class Camera2Enumerator(context: Context) : StandInCameraEnumerator("0", "1") {
    companion object {
        /**
         * This stub checks only the API level, unlike WebRTC, which also returns false when any
         * camera supports only the legacy Camera2 hardware level.
         */
        @JvmStatic
        fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }
}

internal class CameraCapturer(
    private var cameraName: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
    private val enumerator: CameraEnumerator
) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    @Volatile private var capturing = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        if (capturing) return
        capturing = true
        events?.onCameraOpening(cameraName)
        // Success is reported without opening any camera, and no frame ever reaches the observer,
        // unlike WebRTC, which opens the camera and delivers its frames.
        observer?.onCapturerStarted(true)
    }

    @Synchronized
    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
        events?.onCameraClosed()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}

    override fun dispose() = stopCapture()

    override fun isScreencast() = false

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        switchCamera(switchEventsHandler, names[(names.indexOf(cameraName) + 1) % names.size])
    }

    @Synchronized
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
        when {
            cameraName !in enumerator.deviceNames ->
                switchEventsHandler?.onCameraSwitchError("Attempted to switch to unknown camera device $cameraName")
            !capturing -> switchEventsHandler?.onCameraSwitchError("Camera is not running.")
            else -> {
                events?.onCameraClosed()
                this.cameraName = cameraName
                events?.onCameraOpening(cameraName)
                switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(cameraName))
            }
        }
    }
}
