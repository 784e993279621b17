/*
 * Checks how CommandFactory turns JSON text into command objects. Responses keep the request id of
 * the request they answer, and pushes keep envelope fields such as message id and delivery info.
 * Error bodies become ErrorResponse, malformed bodies give null, and a missed-signal list parses
 * the commands nested in it. Each test casts the parse result to the type it expects, so a wrong
 * type fails with ClassCastException.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.shadow.com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandFactoryTest {
    @Test
    fun ackKeepsRequestIdAndPayload() {
        val dial = DialRequest("bob", true, true, false, null)
        // payload is the JSON sent for the request: type "dial", with the callee id nested under
        // payload.
        val sent = JsonParser.parseString(dial.payload).asJsonObject
        assertEquals("dial", sent["type"].asString)
        assertEquals("bob", sent["payload"].asJsonObject["callee_id"].asString)

        // The reply echoes dial.requestId, and the parsed DialResponse must keep that id.
        val ack = CommandFactory.parseCallCommand(
            """{"cmd":"CALL","type":"dial_ack","request_id":"${dial.requestId}","payload":{"call_id":"c1",
            "caller":{"user_id":"alice","role":"caller"},"callee":{"user_id":"bob","role":"callee"}}}"""
        ) as DialResponse
        assertEquals(dial.requestId, ack.requestId)
        assertEquals("c1", ack.callId)
        assertEquals(DirectCallUserRole.CALLEE, ack.callee?.role)
    }

    @Test
    fun pushCarriesEnvelopeFields() {
        val push = CommandFactory.parseCallCommand(
            """{"cmd":"CALL","type":"dial","message_id":"m1","delivery_info":{"type":"websocket"},
            "payload":{"call_id":"c1","is_video_call":true,"constraints":{"audio":true,"video":false},
            "turn_credential":{"username":"u","turn_urls":["turn:t.example"]},"short_lived_token":"s"}}"""
        ) as DialPushCommand
        assertEquals("m1", push.messageId)
        assertEquals("c1", push.callId)
        // The constraints object sets video to false, which must come through as videoConstraints
        // false.
        assertFalse(push.constraints!!.videoConstraints)
        assertEquals(listOf("turn:t.example"), push.turnCredential!!.turnUrls)
        assertEquals("websocket", push.deliveryInfo?.type)

        // A cancel push without message_id still parses, and its nested call_log becomes
        // endedCallLog with the lowercase "canceled" mapped to CANCELED.
        val end = CommandFactory.parseCallCommand(
            """{"cmd":"CALL","type":"cancel","payload":{"call_id":"c1","call_log":{"end_result":"canceled"}}}"""
        ) as CancelPushCommand
        assertEquals(DirectCallEndResult.CANCELED, end.endedCallLog?.endResult)
    }

    @Test
    fun errorBecomesErrorResponse() {
        // With no request given, a body with the error flag set yields an ErrorResponse carrying
        // its code and request id.
        val error = CommandFactory.parseApiCommand(null, """{"error":true,"code":400108,"message":"no","request_id":"r"}""")
        assertTrue(error is ErrorResponse)
        assertEquals(400108, (error as ErrorResponse).code)
        assertEquals("r", error.requestId)
    }

    @Test
    fun badBodiesGiveNull() {
        // Each of these gives null rather than throwing: text that is not JSON, a candidate with
        // no payload, an audio command whose is_enabled is an object, and an array body for an
        // authenticate response.
        assertNull(CommandFactory.parseCallCommand("not json"))
        assertNull(CommandFactory.parseCallCommand("""{"cmd":"CALL","type":"candidate"}"""))
        assertNull(CommandFactory.parseCallCommand("""{"cmd":"COMM","type":"audio","payload":{"is_enabled":{}}}"""))
        assertNull(CommandFactory.parseApiCommand(AuthenticateRequest("alice", null), "[]"))
    }

    @Test
    fun missedSignalsParseNestedCommands() {
        val response = CommandFactory.parseApiCommand(
            CommandListRequest(listOf("c1")),
            """{"call_signal":[{"call_id":"c1","user_role":"callee","commands":[
            {"cmd":"SGNL","type":"offer","payload":{"call_id":"c1","sdp":"x"}},{"cmd":"?"}]}]}"""
        ) as CommandListResponse
        // The command with cmd "?" is dropped, so the list holds only the offer.
        val commands = response.commandLists.single().commands
        assertEquals("x", (commands.single() as OfferPushCommand).sdp)
    }
}
