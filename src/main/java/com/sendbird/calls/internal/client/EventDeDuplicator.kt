/*
 * Records incoming message IDs so isProcessed can tell whether one was seen before. It keeps at
 * most MAX_MESSAGE_ID_SIZE IDs in insertion order, loaded from PrefManager at construction and
 * saved back on every call when a context is given. When the set is full, the earliest inserted ID
 * is evicted.
 */
package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PrefManager
import java.util.Collections
import java.util.LinkedHashSet

class EventDeDuplicator(context: Context?) {
    private val context: Context? = context

    /**
     * A LinkedHashSet keeps insertion order, so the first element is the oldest. A repeat hit does
     * not move an ID to the end.
     */
    private val mMessageIds: MutableSet<String> =
        context?.let { PrefManager.getInstance(it)?.getMessageIds() }?.let {
            Collections.synchronizedSet(LinkedHashSet(it))
        } ?: Collections.synchronizedSet(LinkedHashSet())

    @Synchronized
    internal fun isProcessed(messageId: String): Boolean {
        Logger.d("[EventDeDuplicator] [Start] isProcessed() => mMessageIds(size: ${mMessageIds.size})")
        // An empty ID is treated as new, but it is neither recorded nor saved.
        if (messageId.isEmpty()) return false
        var processed = false
        if (mMessageIds.contains(messageId)) {
            processed = true
        } else {
            // For example, with 100 stored IDs, a new ID evicts the first one inserted, and the
            // size stays at 100.
            if (mMessageIds.size >= MAX_MESSAGE_ID_SIZE) {
                val firstMessageId = mMessageIds.iterator().next()
                if (mMessageIds.remove(firstMessageId)) {
                    Logger.d("[EventDeDuplicator] isProcessed() => RemovedFirstMessageId: $firstMessageId")
                }
            }

            mMessageIds.add(messageId)
            Logger.d("[EventDeDuplicator] isProcessed() => AddedMessageId: $messageId")
        }
        // The IDs are saved on hits as well as on additions.
        context?.let {
            PrefManager.getInstance(it)?.setMessageIds(mMessageIds)
        }
        Logger.d("[EventDeDuplicator] isProcessed() => $processed")
        Logger.d("[EventDeDuplicator] [End] isProcessed() => mMessageIds(size: ${mMessageIds.size})")

        return processed
    }

    internal fun getMessageIdsSize(): Int {
        return mMessageIds.size
    }

    companion object {
        internal var MAX_MESSAGE_ID_SIZE = 100
            private set
    }
}
