/*
 * Extends GZIPOutputStream and sets its deflater to best compression, trading speed for smaller
 * output.
 */
package com.sendbird.calls.internal.util

import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.GZIPOutputStream

internal class GZIPWithBestCompressionOutputStream(out: OutputStream) : GZIPOutputStream(out) {
    init {
        def?.let {
            it.setLevel(Deflater.BEST_COMPRESSION)
        }
    }
}
