/*
 * Tests consultation calls through the calls library: the pre-call balance dialog, canCall errors,
 * call history, and a paid call that the service ends on time. The test runs its own second calls
 * client as the other phone. The log listener is attached to every call it sees, and it appends
 * "connected" and "ended" to events. The ringing call is kept for later checks. CallService is
 * started from the intent the app asks for, and its notification actions are pressed by replaying
 * their saved intents. The suppression lets the file reach declarations that Kotlin visibility
 * would otherwise hide.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tj.agroinform.distanceconsultation

import android.Manifest
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sendbird.calls.AcceptParams
import com.sendbird.calls.AuthenticateParams
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import io.reactivex.disposables.CompositeDisposable
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.call.CallService
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.ui.CallHistoryActivity
import tj.agroinform.distanceconsultation.view.ui.CompanyDetailActivity
import tj.agroinform.distanceconsultation.view.ui.FillupBalanceActivity

class ConsultationCallTest : AppTest() {
    /** The other party: a second client of the calls server, as another phone would be. */
    private var other: SendBirdCallMain? = null
    /**
     * Call callbacks append from library threads while the test thread reads with "in", so the
     * list must take writes while it is being read.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Written by onRinging on a library thread and read by the test thread.
     */
    @Volatile private var ringing: DirectCall? = null
    private val log = object : DirectCallListener() {
        override fun onConnected(call: DirectCall) { events += "connected" }
        override fun onEnded(call: DirectCall) { events += "ended" }
    }

    /** Each test starts from the seed data; the calls library may use the microphone and camera. */
    @Before
    fun freshBackend() {
        // Restarting also undoes balance spent by a call in an earlier test, which the dialog
        // texts below rely on.
        server.stop()
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun signOut() {
        other?.deauthenticate(null)
        // Wrapped so that a teardown error does not fail or mask the test's own result.
        runCatching { SendBirdCall.removeAllListeners(); SendBirdCall.deauthenticate(null) }
    }

    /** Signs in, syncs, and waits for AppActivity to sign the user in to the calls server (AuthenticationUtils). */
    private fun signedInApp(email: String, password: String) = signIn(email, password).also { user ->
        syncedApp()
        waitUntil("calls sign-in") {
            // Both the app's success toast and the calls server's online state must hold, since
            // the toast alone does not show that the server has registered the user.
            ShadowToast.getTextOfLatestToast() == "Authentication in SendBird done successfully" && server.calls.online(user.user_id.toString())
        }
    }

    /** The other party signs in; [answer] runs when a call rings there. */
    private fun otherSignsIn(email: String, password: String, answer: (DirectCall) -> Unit = {}) {
        // Logs in through the app's own Retrofit API and blocks, giving the user id and access
        // token the second client authenticates with.
        val user = App.retrofit.create(Api::class.java).loginUser(User(email = email, password = password)).blockingGet()
        val appId = app.getString(R.string.calls_app_id)
        other = SendBirdCallMain(app, appId).apply {
            addListener("test", object : SendBirdCallListener() {
                override fun onRinging(call: DirectCall) {
                    // The listener is attached before answer runs, so a call accepted in answer
                    // still reports connected and ended.
                    call.setListener(log)
                    ringing = call
                    answer(call)
                }
            })
            authenticate(appId, AuthenticateParams(user.user_id.toString()).setAccessToken(user.access_token), null)
        }
        waitUntil("other online") { server.calls.online(user.user_id.toString()) }
    }

    /** Company [id]'s details, opened as the company list opens them. */
    private fun openCompany(id: Int): CompanyDetailActivity {
        val intent = Intent(app, CompanyDetailActivity::class.java).putExtra("selected_company", id)
        return Robolectric.buildActivity(CompanyDetailActivity::class.java, intent).setup().get().also { a ->
            waitUntil("company $id") { a.findViewById<TextView>(R.id.company_name).text.isNotEmpty() }
        }
    }

    private fun CompanyDetailActivity.callAudio() = findViewById<View>(R.id.audio_call_button).performClick()

    private fun CallHistoryActivity.rows(count: Int): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        // Waits for exactly count bound rows, since the history loads after the activity is set
        // up.
        waitUntil("history") { list.childCount == count }
        return (0 until count).map { list.getChildAt(it).texts() }
    }

    /** CallService as the system runs it for its last start request. */
    private fun startedCallService(): CallService {
        var intent: Intent? = null
        // Stores the intent the app asked to start as a service, then builds CallService with it.
        // startCommand(0, 1) passes no flags and start id 1.
        waitUntil("CallService start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        return Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun CallService.notification(): Notification = shadowOf(this).lastForegroundNotification

    private fun Notification.shows() =
        listOf(extras.getCharSequence(Notification.EXTRA_TEXT).toString()) + actions.map { it.title.toString() }

    private fun CallService.press(notification: Notification, action: Int) =
        onStartCommand(shadowOf(notification.actions[action].actionIntent).savedIntent, 0, 2)

    @Test
    fun beforeACallNoBalanceOffersTheFillupAndABalanceShowsTariffBalanceAndMinutes() {
        // The consultant's call to company 2 finds no balance, so the app offers the fill-up
        // screen instead of dialing.
        signedInApp("consultant@consult.example", "consult123")
        openCompany(2).callAudio()
        val prompt = awaitDialog()
        assertEquals(app.getString(R.string.pls_fillup_balance), prompt.message())
        prompt.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(FillupBalanceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        signIn("client@consult.example", "client123")
        openCompany(1).callAudio()
        val confirm = awaitDialog(prompt)
        // The minutes come from balance over tariff: 5.0 / 0.5 = 10.
        assertEquals("Тариф: 0.5000$ в минуту. Ваш баланс: 5.0$. Доступно минут: 10. Позвонить?", confirm.message())
        confirm.press(DialogInterface.BUTTON_NEGATIVE)
        // Declining the confirm dialog starts no call service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun canCallErrorsShowTheirMessages() {
        val client = signIn("client@consult.example", "client123")
        val activity = Robolectric.buildActivity(CompanyDetailActivity::class.java).setup().get()
        var previous: Any? = null
        // Callee 1 has no company; a token the backend does not know answers status 0.
        for ((token, message) in listOf(client.token to R.string.user_not_found, "stale" to R.string.unknown_error)) {
            // The token is overwritten in the shared user data, so each canCall request reaches
            // the backend with it.
            Helper.mUserData!!.token = token
            Helper.canCall("1", false, activity, CompositeDisposable())
            // Passing the last dialog makes awaitDialog wait for a newer one, not return the
            // dialog already shown.
            val dialog = awaitDialog(previous).also { previous = it }
            assertEquals(app.getString(message), dialog.message())
        }
        // No answer at all, and a proxy's 502 with an empty body, carry no status either
        val unanswered = {
            Helper.canCall("1", false, activity, CompositeDisposable())
            assertEquals(app.getString(R.string.unknown_error), awaitDialog(previous).also { previous = it }.message())
        }
        // With the server stopped the request gets no answer at all.
        server.stop()
        unanswered()
        behindADownProxy(unanswered)
    }

    @Test
    fun callHistoryListsTheCallsAndOpensTheCompany() {
        signedInApp("client@consult.example", "client123")
        val history = Robolectric.buildActivity(CallHistoryActivity::class.java).setup().get()
        // Each row's texts are the company, then the start time and minutes, then the call type
        // and cost.
        assertEquals(listOf(listOf("Agro Consult", "2024-05-01 10:00:00 - 5 мин. ", "Аудио звонок - 2.50$")), history.rows(1))
        history.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0).performClick()
        // A tap on the row starts the company screen, built here from that intent.
        val opened = Robolectric.buildActivity(CompanyDetailActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        waitUntil("company") { opened.findViewById<TextView>(R.id.company_name).text == "Agro Consult" }
    }

    @Test
    fun aConsultationCallRingsTheConsultantConnectsEndsAfterItsPaidMinutesAndIsBilled() {
        // The consultant's client accepts at once, so the client's dial connects with no user
        // action.
        otherSignsIn("consultant@consult.example", "consult123") { it.accept(AcceptParams()) }
        signedInApp("client@consult.example", "client123")
        val agro = openCompany(1)
        agro.callAudio()
        val confirm = awaitDialog()
        confirm.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("connected") { "connected" in events }
        assertEquals("Client One", ringing!!.caller?.nickname)
        // The ongoing-call notification offers a single action, to end the call.
        assertEquals(listOf("Идёт звонок", "Завершить"), startedCallService().notification().shows())

        // The service ends the call after the 10 paid minutes (5.0 $ at 0.50 $ a minute).
        val looper = shadowOf(Looper.getMainLooper())
        val connectedAt = SystemClock.uptimeMillis()
        // Waits until the service's timer is the main looper's last task and is due exactly 10
        // minutes after now: 10 × 60 000 ms.
        waitUntil("the call timer") { looper.lastScheduledTaskTime.toMillis() == connectedAt + 10 * 60_000L }
        // One second short of the timer the call must still be up; the last second fires it.
        looper.idleFor(Duration.ofMinutes(10).minusSeconds(1))
        assertFalse("ended" in events)
        looper.idleFor(Duration.ofSeconds(1))
        waitUntil("ended") { "ended" in events }
        assertEquals(DirectCallEndResult.COMPLETED, ringing!!.endResult)
        // User 1, the caller, ended the call, so the hang-up came from the client's side.
        assertEquals("1", ringing!!.endedBy?.userId)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        val newest = Robolectric.buildActivity(CallHistoryActivity::class.java).setup().get().rows(2)[0]
        // The start time varies, so index 1 is left out here and only its ending is checked below.
        // 0.50$ is one minute at the tariff.
        assertEquals(listOf("Agro Consult", "Аудио звонок - 0.50$"), newest.filterIndexed { i, _ -> i != 1 })
        assertTrue(newest[1], newest[1].endsWith(" - 1 мин. "))
        agro.callAudio()
        // The charge shows in the next prompt: 5.0 - 0.5 = 4.5, and 4.5 / 0.5 = 9 minutes.
        assertEquals("Тариф: 0.5000$ в минуту. Ваш баланс: 4.5$. Доступно минут: 9. Позвонить?", awaitDialog(confirm).message())
    }

    @Test
    fun theConsultantsAppRingsAndAcceptsFromItsNotificationThenEnds() {
        otherSignsIn("client@consult.example", "client123")
        signedInApp("consultant@consult.example", "consult123")
        // The test's client dials user 2, the signed-in consultant, so the app's service shows an
        // incoming call.
        val call = other!!.dial(DialParams("2"), null)!!.apply { setListener(log) }
        val service = startedCallService()
        val ring = service.notification()
        assertEquals(listOf("Входящий звонок", "Принять", "Отклонить"), ring.shows())

        // Action 0 of the ringing notification accepts; the ongoing one then puts its end action
        // at 0.
        service.press(ring, 0)
        waitUntil("connected") { "connected" in events }
        val ongoing = service.notification()
        assertEquals(listOf("Идёт звонок", "Завершить"), ongoing.shows())
        service.press(ongoing, 0)
        waitUntil("ended") { "ended" in events }
        assertEquals(DirectCallEndResult.COMPLETED, call.endResult)
        // User 2 ended it from the notification, and the service then stopped itself.
        assertEquals("2", call.endedBy?.userId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
