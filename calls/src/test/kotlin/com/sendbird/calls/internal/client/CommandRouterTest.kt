/*
 * Checks that CommandRouter hands pushed commands to the dispatcher's listener in sequence-number
 * order and passes on a repeated message id only once. The router is wired to an ApiClient, a
 * WebSocketClient and an EventReceiver whose dispatcher puts each dispatched command into
 * received. Commands are fed directly to handleReceivedCommand, and next waits up to five seconds
 * for each delivery.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.CandidatePushCommand
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CommandRouterTest {
    private val received = LinkedBlockingQueue<Command>()
    private val router = CommandRouter().apply {
        val dispatcher = EventDispatcher().apply { listen { received.add(it) } }
        init(
            ApiClient("http://api-test.calls.example", "client"),
            WebSocketClient("ws://ws-test.calls.example", "client"),
            EventReceiver(RuntimeEnvironment.getApplication(), dispatcher),
        )
    }

    /**
     * The sequence number is also written into the candidate's sdp text, so each delivery can be
     * told apart.
     */
    private fun candidatePush(messageId: String, sequenceNumber: Int) = CommandFactory.parseCallCommand(
        """{"cmd":"SGNL","type":"candidate","message_id":"$messageId","sequence_number":$sequenceNumber,
           "payload":{"call_id":"call-1","candidate":{"sdp":"candidate:$sequenceNumber","sdp_mline_index":0}}}"""
    )

    private fun next() = received.poll(5, TimeUnit.SECONDS) as CandidatePushCommand

    @Test
    fun candidatePushesReachTheListenerInSequenceOrder() {
        // The pushes go in as 2, 0, 1 and must come out as 0, 1, 2, so a push that arrives early
        // is held until the ones before it have been delivered.
        for (sequenceNumber in listOf(2, 0, 1)) {
            router.handleReceivedCommand(candidatePush("order-$sequenceNumber", sequenceNumber), null, null)
        }
        assertEquals(listOf(0, 1, 2), List(3) { next().sequenceNumber })
    }

    @Test
    fun aRepeatedMessageIdIsDispatchedOnce() {
        // The same message id is sent twice, both times with sequence number -1.
        router.handleReceivedCommand(candidatePush("repeated", -1), null, null)
        router.handleReceivedCommand(candidatePush("repeated", -1), null, null)
        assertEquals("candidate:-1", next().candidate?.sdp)
        // Waiting half a second finds no second delivery.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS))
    }
}
