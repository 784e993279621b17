package com.sendbird.calls.internal.command

/**
 * A command delivered in sequenceNumber order per identifier; -1 means no ordering.
 */
internal interface Sequential {
    val sequenceNumber: Int
    val identifier: String?
}
