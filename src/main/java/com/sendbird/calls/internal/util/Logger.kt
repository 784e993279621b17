/*
 * Gates Android log calls by a numeric level and a debug switch, and tags all output with one
 * fixed tag.
 */
package com.sendbird.calls.internal.util

import android.util.Log

internal object Logger {
    const val NONE = 0
    const val ERROR = 1
    const val WARNING = 2
    const val INFO = 3

    private const val TAG = "SendBirdCalls"
    /**
     * For example, WARNING logs e and w but not i. Any value outside 1 to 3 silences e, w and i
     * unless DEBUG_ENABLED is true, and d logs only when DEBUG_ENABLED is true.
     */
    var level = NONE

    var DEBUG_ENABLED = false

    @JvmStatic
    fun e(message: String) {
        if (ERROR <= level && INFO >= level || DEBUG_ENABLED) Log.e(TAG, message)
    }

    @JvmStatic
    fun w(message: String) {
        if (WARNING <= level && INFO >= level || DEBUG_ENABLED) Log.w(TAG, message)
    }

    @JvmStatic
    fun i(message: String) {
        if (INFO == level || DEBUG_ENABLED) Log.i(TAG, message)
    }

    @JvmStatic
    fun d(message: String) {
        if (DEBUG_ENABLED) Log.d(TAG, message)
    }
}
