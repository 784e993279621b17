/*
 * Base class for the Robolectric call tests. It starts one backend server per test class and signs
 * in user 1 through the SendBirdCall singleton and user 2 through a second SendBirdCallMain before
 * each test. It signs both out after each test. Got captures any handler result, Events turns
 * listener callbacks into a string log, and await polls a condition while running main-looper
 * work. dial and connect set up a call between the clients and reset callerEv, calleeEv and
 * ringing, so tests read those fields only for the latest call.
 */
package com.sendbird.calls

import android.Manifest
import android.graphics.Bitmap
import android.os.Looper
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tj.agroinform.server.BackendServer

/** Two clients of the calls server replacement: A through SendBirdCall (user 1), B a second SendBirdCallMain (user 2). */
@RunWith(RobolectricTestRunner::class)
abstract class TwoClients {
    /**
     * Companion members are shared by every subclass. The single server is started and stopped
     * around each test class.
     */
    companion object {
        const val APP = "agroinform"
        val server = BackendServer()

        @BeforeClass @JvmStatic fun startServer() = server.start()
        @AfterClass @JvmStatic fun stopServer() = server.stop()

        /**
         * Sends a request to the backend's REST API and returns the response body as text. A body
         * makes the request carry output. An error status makes inputStream throw, which fails the
         * test.
         */
        fun http(path: String, body: String? = null, bearer: String? = null): String {
            val c = URL("https://consult.example/api/v1/$path").openConnection() as HttpURLConnection
            c.setRequestProperty("Content-Type", "application/json")
            bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toByteArray()) } }
            return c.inputStream.reader().readText()
        }

        /**
         * Returns the whole login JSON. Callers read access_token for the calls SDK and token as
         * the bearer for the REST API.
         */
        fun login(email: String, password: String) = JSONObject(http("login", """{"email":"$email","password":"$password"}"""))
        fun history(bearer: String) = JSONArray(http("call-history", bearer = bearer))

        /**
         * Runs every task queued on Robolectric's main looper, so callbacks the SDK posts to the
         * main thread run during this call.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Checks cond and, while it is false, runs looper work, asserts the deadline has not
         * passed, and sleeps 20 ms. With seconds = 10 the deadline is 10000 ms ahead, after which
         * the assert fails with the description.
         */
        fun await(what: String = "condition", seconds: Int = 10, cond: () -> Boolean) {
            val until = System.currentTimeMillis() + seconds * 1000
            while (!cond()) {
                idle()
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
                Thread.sleep(20)
            }
        }
    }

    /** Takes any handler's result. */
    class Got : AuthenticateHandler, CompletionHandler, CustomItemsHandler, DialHandler, DirectCallLogListQueryResultHandler,
        CaptureVideoViewHandler, RecordingStartedHandler {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var e: SendBirdException? = null
        /**
         * All three fields are volatile and done is written last, so once await sees done as true,
         * value and e are already set.
         */
        private fun set(v: Any?, e: SendBirdException?) { value = v; this.e = e; done = true }
        override fun onResult(user: User?, e: SendBirdException?) = set(user, e)
        /**
         * A completion carries no value, so value stays null and only e matters.
         */
        override fun onResult(e: SendBirdException?) = set(null, e)
        /**
         * Custom-items results become a Pair of the map and the affected keys, which the tests
         * compare using to.
         */
        override fun onResult(customItems: Map<String, String>?, affectedKeys: List<String>?, e: SendBirdException?) =
            set(customItems to affectedKeys, e)
        override fun onResult(call: DirectCall?, e: SendBirdException?) = set(call, e)
        override fun onResult(callLogs: List<DirectCallLog>?, e: SendBirdException?) = set(callLogs, e)
        override fun onCaptured(bitmap: Bitmap?, e: SendBirdException?) = set(bitmap, e)
        override fun onRecordingStarted(recordingId: String?, e: SendBirdException?) = set(recordingId, e)
        /**
         * Returns this same Got once done is set, so .value or .e can follow. It fails after the
         * default 10 seconds.
         */
        fun await() = apply { await("handler") { done } }
    }

    class Events : DirectCallListener() {
        /**
         * One string is added per callback in arrival order. CopyOnWriteArrayList lets the test
         * thread read while callbacks append.
         */
        val log = CopyOnWriteArrayList<String>()
        override fun onEstablished(call: DirectCall) { log += "established" }
        override fun onConnected(call: DirectCall) { log += "connected" }
        override fun onEnded(call: DirectCall) { log += "ended" }
        /**
         * Sorting makes the logged text depend only on which keys were sent.
         */
        override fun onCustomItemsUpdated(call: DirectCall, updatedKeys: List<String>) { log += "updated ${updatedKeys.sorted()}" }
        override fun onCustomItemsDeleted(call: DirectCall, deletedKeys: List<String>) { log += "deleted ${deletedKeys.sorted()}" }
        override fun onRemoteAudioSettingsChanged(call: DirectCall) { log += "audio ${call.isRemoteAudioEnabled}" }
        override fun onRemoteVideoSettingsChanged(call: DirectCall) { log += "video ${call.isRemoteVideoEnabled}" }
        override fun onRemoteRecordingStatusChanged(call: DirectCall) { log += "recording ${call.remoteRecordingStatus}" }
    }

    val app = RuntimeEnvironment.getApplication()
    /**
     * User 2's client, created anew in each signIn.
     */
    internal lateinit var b: SendBirdCallMain
    /**
     * Logged in once per test instance. Each JSON holds the SDK access token and the REST bearer
     * token.
     */
    val tokenA = login("client@consult.example", "client123")
    val tokenB = login("consultant@consult.example", "consult123")
    /**
     * Set by ring when either client receives a call. dial clears it first so its await sees only
     * the new call.
     */
    @Volatile var ringing: DirectCall? = null
    var callerEv = Events()
    var calleeEv = Events()
    /**
     * The same listener is added to both clients, so whichever side is called gets calleeEv and
     * becomes ringing.
     */
    private val ring = object : SendBirdCallListener() {
        override fun onRinging(call: DirectCall) {
            call.setListener(calleeEv)
            ringing = call
        }
    }

    /**
     * Waits for both the handler result and the server seeing user 1 online before returning the
     * Got.
     */
    fun signInA(): Got = Got().also {
        SendBirdCall.authenticate(AuthenticateParams("1").setAccessToken(tokenA.getString("access_token")), it)
        await("A online") { it.done && server.calls.online("1") }
    }

    @Before
    fun signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        SendBirdCall.init(app, APP)
        // The listener is added under key "t", and signOut removes A's listeners with
        // removeAllListeners.
        SendBirdCall.addListener("t", ring)
        signInA()
        b = SendBirdCallMain(app, APP)
        b.addListener("t", ring)
        // B authenticates with no handler, so its readiness is judged only by the server seeing
        // user 2 online.
        b.authenticate(APP, AuthenticateParams("2").setAccessToken(tokenB.getString("access_token")), null)
        await("B online") { server.calls.online("2") }
    }

    @After
    fun signOut() {
        SendBirdCall.removeAllListeners()
        SendBirdCall.deauthenticate(null)
        b.deauthenticate(null)
        // Waits until the server has dropped both users, so the next test's sign-in starts with
        // nobody online.
        await("sign-out") { !server.calls.online("1") && !server.calls.online("2") }
    }

    /** A dials B (or B dials A) and the callee's listener rings; returns (caller's call, callee's call). */
    fun dial(fromA: Boolean = true, video: Boolean = false): Pair<DirectCall, DirectCall> {
        // Fresh logs and a cleared ringing make the awaits below see only this call's events.
        callerEv = Events()
        calleeEv = Events()
        ringing = null
        val got = Got()
        // The callee is always the other client's user: "2" when A dials and "1" when B dials.
        val params = DialParams(if (fromA) "2" else "1").setVideoCall(video)
        val call = (if (fromA) SendBirdCall.dial(params, got) else b.dial(params, got))!!
        call.setListener(callerEv)
        // Waits for both the dial handler and the ring, so the call has been answered by the
        // server and the callee's object exists.
        await("ringing") { got.done && ringing != null }
        return call to ringing!!
    }

    fun connect(fromA: Boolean = true, video: Boolean = false) = dial(fromA, video).also { (_, callee) ->
        callee.accept(AcceptParams())
        await("connected") { "connected" in callerEv.log && "connected" in calleeEv.log }
    }

    /**
     * Both logs are the ones dial last reset, so this waits on the latest call only.
     */
    fun awaitEnded() = await("ended") { "ended" in callerEv.log && "ended" in calleeEv.log }
}
