/*
 * Checks the basic call lifecycle against the backend. It covers sign-in and the refusal of wrong
 * tokens, and a connected call with its logs on both sides and the caller's REST call history. It
 * also covers the three unanswered endings (decline, cancel, timeout) and call-log queries
 * filtered by role and end result and split into pages. Every test relies on TwoClients having
 * signed in user 1 through SendBirdCall and user 2 through b beforehand.
 */
package com.sendbird.calls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallFlowTest : TwoClients() {
    @Test
    fun authenticateDeauthenticateAndAWrongAccessTokenIsRefused() {
        // signIn in TwoClients has already authenticated user 1 before this check runs.
        assertEquals("1", SendBirdCall.currentUser?.userId)
        assertEquals("Client One", SendBirdCall.currentUser?.nickname)
        SendBirdCall.deauthenticate(null)
        await("signed out") { SendBirdCall.currentUser == null && !server.calls.online("1") }

        // With no session, registerPushToken fails in its handler with 1800303.
        val noSession = Got().also { SendBirdCall.registerPushToken("t", false, it) }.await()
        assertEquals(1800303, noSession.e?.code)
        // A wrong token and user 2's valid token are both refused for user id 1 with 400101, so a
        // token must belong to the user id and not just be valid.
        for (params in listOf(AuthenticateParams("1").setAccessToken("wrong"),
            AuthenticateParams("1").setAccessToken(tokenB.getString("access_token")))) {
            val refused = Got().also { SendBirdCall.authenticate(params, it) }.await()
            assertEquals(400101, refused.e?.code)
            assertNull(SendBirdCall.currentUser)
        }
        // Signing back in leaves user 1 online, which signOut waits to see dropped.
        assertEquals("1", (signInA().value as User).userId)
    }

    @Test
    fun dialAcceptAndEndGiveBothSidesTheCompletedLogAndBillTheCaller() {
        // Counts user 1's history entries through the REST API, using the token field of A's
        // login.
        val before = history(tokenA.getString("token")).length()
        val (a, callee) = connect()
        // Exact lists show each side got established and then connected once, and nothing else.
        assertEquals(listOf("established", "connected"), callerEv.log)
        assertEquals(listOf("established", "connected"), calleeEv.log)
        assertEquals("Client One", callee.caller?.nickname)
        assertEquals("Consultant One", a.callee?.nickname)
        // Keeps the call up for at least 50 ms so the logged duration can be checked below.
        Thread.sleep(50)

        a.end()
        awaitEnded()
        // Waits until A's callLog is the one flagged as coming from the server before reading it.
        await("end ack") { a.callLog?.isFromServer == true }
        for (call in listOf(a, callee)) {
            val log = call.callLog!!
            assertEquals(DirectCallEndResult.COMPLETED, call.endResult)
            assertEquals(DirectCallEndResult.COMPLETED, log.endResult)
            // Both logs name user 1 as the one who ended the call, since a.end() ended it.
            assertEquals("1", log.endedBy?.userId)
            assertTrue(log.duration >= 50)
        }
        assertEquals(DirectCallUserRole.CALLER, a.callLog?.myRole)
        assertEquals(DirectCallUserRole.CALLEE, callee.callLog?.myRole)
        val calls = history(tokenA.getString("token"))
        // The call adds exactly one history entry for the caller, and entry 0 must be the one
        // carrying the expected company name.
        assertEquals(before + 1, calls.length())
        assertEquals("Agro Consult", calls.getJSONObject(0).getString("company_name"))
    }

    @Test
    fun declineCancelAndNoAnswerEndBothSides() {
        // The callee ending before accepting counts as DECLINED on both sides.
        val (a1, b1) = dial()
        b1.end()
        awaitEnded()
        assertEquals(listOf(DirectCallEndResult.DECLINED, DirectCallEndResult.DECLINED), listOf(a1.endResult, b1.endResult))

        val (a2, b2) = dial()
        // The caller ending before the callee answers counts as CANCELED on both sides and in the
        // callee's log.
        a2.end()
        awaitEnded()
        assertEquals(listOf(DirectCallEndResult.CANCELED, DirectCallEndResult.CANCELED), listOf(a2.endResult, b2.endResult))
        assertEquals(DirectCallEndResult.CANCELED, b2.callLog?.endResult)

        // With a one-second ringing timeout the third call ends by itself. The finally restores 60
        // even when an assertion fails, so later tests ring normally.
        SendBirdCall.Options.setRingingTimeout(1)
        try {
            val (a3, b3) = dial()
            awaitEnded()
            assertEquals(listOf(DirectCallEndResult.NO_ANSWER, DirectCallEndResult.NO_ANSWER), listOf(a3.endResult, b3.endResult))
            // The no-answer end is attributed to user 2, the callee who did not answer.
            assertEquals("2", a3.callLog?.endedBy?.userId)
        } finally {
            SendBirdCall.Options.ringingTimeoutSec = 60
        }
        // callerEv was replaced by the third dial, so this checks only that the timed-out call
        // never connected.
        assertFalse(callerEv.log.contains("connected"))
    }

    @Test
    fun callLogQueryFiltersByRoleAndEndResultAndPages() {
        // B calls A three times: A declines, then B cancels, then A answers and ends. A's callee
        // logs therefore end as DECLINED, CANCELED and COMPLETED, in that order.
        dial(fromA = false).second.end()
        awaitEnded()
        dial(fromA = false).first.end()
        awaitEnded()
        connect(fromA = false).second.end()
        awaitEnded()

        val asCallee = DirectCallLogListQuery.Params().setMyRole(DirectCallUserRole.CALLEE)
        // With a limit of 2, the first page is COMPLETED then CANCELED, so logs come newest first.
        // DECLINED alone fills the second page.
        val query = SendBirdCall.createDirectCallLogListQuery(asCallee.setLimit(2))
        val page1 = Got().also { query.next(it) }.await().value as List<*>
        assertEquals(listOf(DirectCallEndResult.COMPLETED, DirectCallEndResult.CANCELED), page1.map { (it as DirectCallLog).endResult })
        // hasNext stays true after a full page and is false after the short second page.
        assertTrue(query.hasNext())
        val page2 = Got().also { query.next(it) }.await().value as List<*>
        assertEquals(listOf(DirectCallEndResult.DECLINED), page2.map { (it as DirectCallLog).endResult })
        assertFalse(query.hasNext())

        val filtered = SendBirdCall.createDirectCallLogListQuery(DirectCallLogListQuery.Params().setMyRole(DirectCallUserRole.CALLEE)
            .setEndResults(listOf(DirectCallEndResult.DECLINED, DirectCallEndResult.COMPLETED)))
        val logs = (Got().also { filtered.next(it) }.await().value as List<*>).map { it as DirectCallLog }
        // The end-result filter drops CANCELED and keeps the newest-first order.
        assertEquals(listOf(DirectCallEndResult.COMPLETED, DirectCallEndResult.DECLINED), logs.map { it.endResult })
        // Every returned log has user 1 as callee and user 2 as caller.
        assertTrue(logs.all { it.myRole == DirectCallUserRole.CALLEE && it.caller?.userId == "2" })
    }
}
