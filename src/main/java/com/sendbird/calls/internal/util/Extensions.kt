/*
 * Holds small helpers for building JSON, query strings, recording checks and NaN handling, plus a
 * gzip-and-Base64 round trip for strings. The public compress and uncompress extensions run the
 * private helpers on a new thread and pass the result to a callback. compress turns the string
 * into UTF-8 bytes, gzips them at best compression and Base64-encodes the output. uncompress
 * reverses this by Base64-decoding, gunzipping and collecting the bytes. Each failure becomes a
 * null result rather than an exception.
 */
package com.sendbird.calls.internal.util

import android.util.Base64
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.HashMap
import java.util.zip.GZIPInputStream

private const val CHARSET_NAME = "UTF-8"

/**
 * Only Number, String, Boolean and Char values are added. A null value or any other type leaves
 * the object unchanged, so the key is absent instead of set to JSON null.
 */
internal fun JsonObject.addNullable(key: String, value: Any?) {
    when (value) {
        is Number -> addProperty(key, value)
        is String -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        is Char -> addProperty(key, value)
    }
}

/**
 * A non-empty string is compressed on a newly started thread, and handler runs there with the
 * result, or null if compression failed. An empty string calls handler at once on the caller's
 * thread with null, so handler must not assume which thread it runs on.
 */
internal fun String.compress(handler: (output: String?) -> Unit) {
    if (length > 0) {
        Thread {
            handler(compress(this))
        }.start()
    } else {
        handler(null)
    }
}

/**
 * Any exception thrown inside the worker thread, including one thrown by handler itself, is caught
 * and followed by a call to handler with null.
 */
internal fun String.uncompress(handler: (output: String?) -> Unit) {
    if (length > 0) {
        Thread {
            try {
                handler(uncompress(this))
            } catch (e: Exception) {
                e.printStackTrace()
                handler(null)
            }
        }.start()
    } else {
        Logger.d("String.uncompress() failed due to empty string.")
        handler(null)
    }
}

/**
 * Form-encodes the string as UTF-8, so "a b&c" becomes "a+b%26c". The checked encoding exception
 * is rethrown unchecked.
 */
internal fun String.urlEncodeUTF8(): String? {
    try {
        return URLEncoder.encode(this, CHARSET_NAME)
    } catch (e: UnsupportedEncodingException) {
        throw UnsupportedOperationException(e)
    }
}

/**
 * Both keys and values are encoded and then joined as key=value pairs with "&", so {"q": "a b"}
 * gives "q=a+b". Pair order follows HashMap iteration, not the receiver's order. An empty map
 * gives "".
 */
internal fun Map<String, String>.toQueryString(): String {
    val result = HashMap<String?, String?>()
    if (isNotEmpty()) for ((key, value) in this) {
        result[key.urlEncodeUTF8()] = value.urlEncodeUTF8()
    }

    // Generate the parameter string
    val sb = StringBuilder()
    if (result.isNotEmpty()) for ((key, value) in result) {
        if (sb.isNotEmpty()) {
            sb.append("&")
        }
        sb.append(String.format("%s=%s", key, value))
    }
    return sb.toString()
}

/**
 * Returns true for exactly the three listed types, each of which includes a video track. Every
 * other type returns false.
 */
internal fun RecordingOptions.RecordingType.isVideoCallRequired(): Boolean {
    return this == RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO ||
            this == RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO ||
            this == RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO
}

/**
 * The bytes flow through a buffer, then the gzip stream, then baos. An empty input or an
 * IOException returns null.
 */
private fun compress(str: String): String? {
    var result: String?
    var baos: ByteArrayOutputStream? = null
    var gos: GZIPWithBestCompressionOutputStream? = null
    var bos: BufferedOutputStream? = null
    if (str.isNotEmpty()) {
        val input: ByteArray = str.toByteArray(charset = Charset.forName(CHARSET_NAME))
        try {
            baos = ByteArrayOutputStream()
            gos = GZIPWithBestCompressionOutputStream(baos)
            bos = BufferedOutputStream(gos)
            bos.write(input)
            // Streams are closed first so the gzip trailer is flushed into baos
            bos.close()
            gos.close()
            baos.close()
            result = encode(baos.toByteArray())
        } catch (e: IOException) {
            e.printStackTrace()
            result = null
        } finally {
            // Closing again here covers the path where write threw before the explicit closes ran.
            try {
                bos?.close()
                gos?.close()
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    } else {
        result = null
    }
    return result
}

private fun uncompress(compressedStr: String): String? {
    var result: String?
    var bios: BufferedInputStream? = null
    var gzis: GZIPInputStream? = null
    var bais: ByteArrayInputStream? = null
    var baos: ByteArrayOutputStream? = null
    if (compressedStr.isNotEmpty()) {
        // decode gives null for malformed Base64, which takes the null branch below. A bad gzip
        // header or a truncated stream throws IOException and also yields null.
        val compressed = decode(compressedStr)
        if (compressed != null) {
            try {
                bais = ByteArrayInputStream(compressed)
                gzis = GZIPInputStream(bais)
                bios = BufferedInputStream(gzis)
                baos = ByteArrayOutputStream()
                var read = 0
                val data = ByteArray(1024)
                // Reads 1024-byte chunks until read returns -1 at the end of the stream.
                while (bios.read(data).also { read = it } > 0) {
                    baos.write(data, 0, read)
                }
                bios.close()
                gzis.close()
                bais.close()
                baos.close()
                result = baos.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                result = null
            } finally {
                try {
                    bios?.close()
                    gzis?.close()
                    bais?.close()
                    baos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            result = null
        }
    } else {
        result = null
    }
    return result
}

/**
 * A null or empty array gives null rather than an empty string.
 */
private fun encode(bytes: ByteArray?): String? {
    return try {
        if (bytes == null || bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * A null or empty string gives null. A malformed input makes Base64.decode throw, which is caught
 * and also gives null.
 */
private fun decode(encodedStr: String?): ByteArray? {
    return try {
        if (encodedStr == null || encodedStr.isEmpty()) null else Base64.decode(encodedStr, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * NaN, as stats give for a ratio with no samples, counts as 0.0.
 */
internal fun Double.handleNaN(): Double = if (isNaN()) 0.0 else this
