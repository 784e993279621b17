/*
 * Describes a camera by name and position, plus optional Camera2 characteristics. Instances are
 * made only through createVideoDevice, because the constructor is private.
 */
package com.sendbird.calls

import android.hardware.camera2.CameraCharacteristics

/**
 * A camera that can capture video for a call.
 */
class VideoDevice private constructor(
    val deviceName: String,
    val position: Position,
    val cameraCharacteristics: CameraCharacteristics?
) {
    enum class Position { FRONT, BACK, UNSPECIFIED }

    /**
     * cameraCharacteristics plays no part here. Two devices with the same name and position are
     * equal even if one has no characteristics.
     */
    override fun equals(other: Any?): Boolean =
        other is VideoDevice && other.deviceName == deviceName && other.position == position

    /**
     * Uses the same two fields as equals, so equal devices always hash the same.
     */
    override fun hashCode(): Int = deviceName.hashCode() * 31 + position.hashCode()

    override fun toString(): String = "VideoDevice(deviceName='$deviceName', position=$position)"

    companion object {
        internal fun createVideoDevice(
            deviceName: String,
            position: Position,
            cameraCharacteristics: CameraCharacteristics?
        ): VideoDevice = VideoDevice(deviceName, position, cameraCharacteristics)
    }
}
