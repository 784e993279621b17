/*
 * Checks that compress and uncompress, which report their result through a callback, give the same
 * text back after a round trip and give null for bad input.
 */
package com.sendbird.calls.internal.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    /**
     * Runs op with a callback that completes a future. get throws a TimeoutException if the
     * callback never fires within 5 seconds.
     */
    private fun String.await(op: String.((String?) -> Unit) -> Unit): String? =
        CompletableFuture<String?>().also { f -> op { f.complete(it) } }.get(5, TimeUnit.SECONDS)

    @Test
    fun sdpRoundTrip() {
        val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\n".repeat(20)
        val packed = sdp.await { compress(it) }!!
        assertEquals(sdp, packed.await { uncompress(it) })
        // Input that uncompress cannot read gives null rather than an exception.
        assertNull("not base64 gzip".await { uncompress(it) })
    }
}
