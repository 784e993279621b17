/*
 * Robolectric tests that drive a DirectCall through its end paths with no server. A fake
 * CommandSender keeps each request with its completion in `sent`, and each test plays the server
 * by calling that stored completion itself. The dial handler saves its error in dialError, so the
 * tests can check what the caller was told.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.CancelRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.DialRequest
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class DirectCallEndTest {
    /**
     * Each send adds one pair. The tests use sent.single() to check that exactly one request has
     * gone out so far, and sent.last() to read the newest one.
     */
    private val sent = mutableListOf<Pair<Request?, ((Command?, SendBirdException?) -> Unit)?>>()
    private var dialError: SendBirdException? = null

    private val call = RuntimeEnvironment.getApplication().let { context ->
        val sender = object : CommandSender {
            override fun send(request: Request?, handler: ((Command?, SendBirdException?) -> Unit)?) {
                sent.add(request to handler)
            }
            override fun retrieveCommands(callIds: List<String>) {}
            override fun setSessionToken(sessionToken: String) {}
            override fun destroy() {}
            override fun onPushMessageReceived(command: Command) {}
        }
        // The arguments follow the same order as SendBirdCallMain.createCall: no call id yet, then
        // the measure and sending intervals 1 and 10.
        DirectCall.createDirectCall(context, sender, SoundManager(context), null, 1, 10)
    }

    private fun dial() = call.dial(User("caller", null, null, null, true), DialParams("callee"), object : DialHandler {
        override fun onResult(call: DirectCall?, e: SendBirdException?) {
            dialError = e
        }
    })

    @Test
    fun endBeforeTheDialAckAbortsAndCancelsOnceTheAckArrives() {
        dial()
        // This ends the call while the dial request still has no reply.
        call.end()
        // The dial handler has already been given 1800100, the code for a dial cancelled before
        // the server answered.
        assertEquals(1800100, dialError?.code)

        // The parsed reply carries call id "call-1". Passing it to the dial's stored completion
        // plays a server answer that arrives after end().
        val ack = CommandFactory.gson.fromJson("""{"call_id":"call-1"}""", DialResponse::class.java)
        // single() also checks that end() sent nothing of its own before the reply came in.
        sent.single().second!!.invoke(ack, null)
        // The cancel goes out only once the reply has supplied the call id, and the call then ends
        // as CANCELED.
        assertTrue(sent.last().first is CancelRequest)
        assertEquals(DirectCallEndResult.CANCELED, call.endResult)
        assertTrue(call.stateManager.currentState is DirectCallEndedState)
    }

    @Test
    fun aFailedDialEndsTheCallThroughEnding() {
        var ended: DirectCall? = null
        call.endListener = { ended = it }
        dial()
        assertTrue(sent.single().first is DialRequest)

        // This plays a failed dial request by passing no reply and error 1800200.
        sent.single().second!!.invoke(null, SendBirdException.getSendBirdException(1800200))
        // Running the main looper's queued tasks delivers any callbacks posted there before the
        // asserts read dialError and ended.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1800200, dialError?.code)
        assertSame(call, ended)
        assertEquals(DirectCallEndResult.DIAL_FAILED, call.endResult)
        assertTrue(call.stateManager.currentState is DirectCallEndedState)
    }
}
