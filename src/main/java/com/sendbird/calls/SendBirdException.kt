/*
 * Builds the exceptions this code reports. Known 1800xxx codes get a fixed message from MESSAGES,
 * and parameter errors all share 1800300. getInitRuntimeException builds, but does not throw, the
 * error used when SendBirdCall has not been initialised.
 */
package com.sendbird.calls

/**
 * An error of the calls library; code is one of the 1800xxx codes or a server error code.
 */
class SendBirdException(message: String?, val code: Int) : Exception(message) {
    companion object {
        /**
         * Every parameter error uses this code, whatever parameter it names.
         */
        private const val ERR_INVALID_PARAMETER = 1800300

        /**
         * Only the codes listed here have a fixed message. 1800602 and 1800610 have the same text.
         */
        private val MESSAGES = mapOf(
            1800100 to "The dial was cancelled before the server answered.",
            1800200 to "Network error.",
            1800204 to "Connection closed.",
            1800205 to "Failed to parse the response.",
            1800206 to "The query is already loading.",
            1800208 to "Unexpected response.",
            1800303 to "Not authenticated.",
            1800400 to "A camera switch is in progress.",
            1800401 to "Failed to switch the camera.",
            1800402 to "Failed to select the audio device.",
            1800600 to "Not a video call.",
            1800601 to "No video view to capture.",
            1800602 to "The call is not connected.",
            1800603 to "Capturing the video view timed out.",
            1800610 to "The call is not connected.",
            1800611 to "The recording type needs a video call.",
            1800612 to "Already recording.",
            1800614 to "Failed to start recording.",
            1800616 to "Recording is not supported on this device.",
        )

        /**
         * An unlisted code falls back to a generic message. For example, 1800999 gives "Error
         * 1800999." with code 1800999.
         */
        @JvmStatic
        fun getSendBirdException(code: Int): SendBirdException =
            SendBirdException(MESSAGES[code] ?: "Error $code.", code)

        /**
         * The named parameter is missing or invalid.
         */
        @JvmStatic
        fun getSendBirdException(param: String): SendBirdException =
            SendBirdException("Invalid parameter: $param.", ERR_INVALID_PARAMETER)

        /**
         * The message is used exactly as given and may be null; no lookup is done.
         */
        @JvmStatic
        fun getSendBirdExceptionWithMessage(code: Int, message: String?): SendBirdException =
            SendBirdException(message, code)

        /**
         * This only returns the exception, so the caller has to throw it.
         */
        @JvmStatic
        fun getInitRuntimeException(): RuntimeException =
            RuntimeException("SendBirdCall is not initialized. Call SendBirdCall.init() first.")
    }
}
