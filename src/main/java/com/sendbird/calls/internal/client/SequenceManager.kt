/*
 * Puts sequenced commands back in order before they reach the listener. Each one is buffered under
 * its sequence number and released only when it is the number right after the last one delivered.
 * Entries numbered -1 skip ordering entirely. insert and next are synchronized, and flush keeps
 * draining entries while the following number is present.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

internal class SequenceManager {
    private val sequentialMap: MutableMap<Int, Sequential> = ConcurrentHashMap()
    /**
     * Starts at -1, so the first number awaited is 0. For example, after 0 and 1 are delivered it
     * holds 1, and a buffered 3 waits until 2 arrives.
     */
    private var lastSequenceNumber: Int = -1

    internal var listener: ((Sequential) -> Unit)? = null

    @Synchronized
    internal fun insert(sequential: Sequential) {
        Logger.d("[SequenceManager] id: ${sequential.identifier}, insert: ${sequential::class.java.simpleName}, seq: ${sequential.sequenceNumber}, lastSeq: $lastSequenceNumber")
        // An unsequenced entry goes to the listener immediately and leaves lastSequenceNumber
        // unchanged.
        if (sequential.sequenceNumber == -1) {
            listener?.invoke(sequential)
            return
        }

        // A second pending entry with the same number replaces the first.
        sequentialMap[sequential.sequenceNumber] = sequential
        flush()
    }

    /**
     * Only empties the buffer; lastSequenceNumber keeps its value, so numbering continues from the
     * last delivered entry.
     */
    internal fun clear() {
        sequentialMap.clear()
    }

    private fun flush() {
        while (true) {
            val next = next()
            if (next != null) {
                Logger.d("[SequenceManager] flush() next: ${next::class.java.simpleName}, seq: ${next.sequenceNumber}")
                listener?.invoke(next)
            } else {
                break
            }
        }
    }

    // Returns the entry following the last delivered sequence number, if it has arrived.
    @Synchronized
    private fun next(): Sequential? {
        lastSequenceNumber += 1
        return when (sequentialMap.containsKey(lastSequenceNumber)) {
            true -> sequentialMap.remove(lastSequenceNumber)
            else -> {
                // Undoes the speculative increment so the same number is awaited again on the next
                // insert.
                lastSequenceNumber -= 1
                null
            }
        }
    }
}
