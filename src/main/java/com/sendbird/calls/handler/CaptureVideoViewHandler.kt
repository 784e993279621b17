package com.sendbird.calls.handler

import android.graphics.Bitmap
import com.sendbird.calls.SendBirdException

interface CaptureVideoViewHandler {
    /**
     * The captured frame, or null with the error.
     */
    fun onCaptured(bitmap: Bitmap?, e: SendBirdException?)
}
