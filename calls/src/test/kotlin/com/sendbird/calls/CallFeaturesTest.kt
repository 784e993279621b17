/*
 * Drives in-call features end to end between the two clients that TwoClients signs in. The
 * features are mute and video toggling, device selection, custom items, recording, frame capture,
 * push tokens, and a call delivered from a push payload. Each test gets a call from connect or
 * dial and acts on one side. It then polls with await until the other side's Events log shows the
 * pushed change. Handler results come back through Got. Each test finishes by ending the call and
 * waiting until both logs hold "ended".
 */
package com.sendbird.calls

import android.graphics.Bitmap
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

/**
 * Inherits from TwoClients the per-class server and the sign-in of users 1 and 2 before each test,
 * so every test starts with both users online.
 */
class CallFeaturesTest : TwoClients() {
    @Test
    fun muteStopVideoAndSelectDevices() {
        // a is client A's side of the call as caller, and callee is the same call on client B
        // after it rang and was accepted.
        val (a, callee) = connect(video = true)
        assertTrue(a.muteMicrophone())
        // The callee learns of the mute through onRemoteAudioSettingsChanged, which Events records
        // as "audio false".
        await("muted") { "audio false" in calleeEv.log }
        assertTrue(a.unmuteMicrophone())
        a.stopVideo()
        await("video stopped") { "video false" in calleeEv.log }
        a.startVideo()
        // takeLast(3) fixes the order: the unmute's "audio true", then the stop's "video false",
        // then "video true". A plain contains check would not prove the order.
        await("video started") { calleeEv.log.takeLast(3) == listOf("audio true", "video false", "video true") }

        // Got().also registers the handler before the call starts, and await returns the same Got,
        // so e is null only when the change completed without error.
        assertNull(Got().also { a.selectAudioDevice(AudioDevice.SPEAKERPHONE, it) }.await().e)
        assertEquals(AudioDevice.SPEAKERPHONE, a.currentAudioDevice)
        val first = a.currentVideoDevice
        assertNull(Got().also { a.switchCamera(it) }.await().e)
        // switchCamera must land on a device other than the starting one, so the test needs at
        // least two cameras. selectVideoDevice then returns to first.
        assertNotEquals(first, a.currentVideoDevice)
        assertNull(Got().also { a.selectVideoDevice(first!!, it) }.await().e)
        assertEquals(first, a.currentVideoDevice)
        // awaitEnded waits only for "ended" in both logs, not for any particular end result.
        callee.end()
        awaitEnded()
    }

    @Test
    fun customItemsByCallAndByCallIdReachTheOtherSide() {
        val (a, callee) = connect()
        // The id is kept for the by-id calls below, which act on the call without its DirectCall
        // object.
        val id = a.callId!!
        assertEquals(1800401, Got().also { a.selectVideoDevice(a.availableVideoDevices.first(), it) }.await().e?.code) // an audio call has no camera
        val up = Got().also { a.updateCustomItems(mapOf("k1" to "v1", "k2" to "v2"), it) }.await()
        // The handler reports the whole map after the update together with the affected keys,
        // which Got stores as one Pair.
        assertEquals(mapOf("k1" to "v1", "k2" to "v2") to listOf("k1", "k2"), up.value)
        // Events sorts the keys before logging, so this text does not depend on the order in which
        // the server sends them.
        await("update pushed") { "updated [k1, k2]" in calleeEv.log }
        assertEquals("v1", callee.customItems["k1"])

        // Deleting by id through the SendBirdCall singleton acts as client A, so the callee hears
        // it. The next update goes through b, so the caller hears it.
        Got().also { SendBirdCall.deleteCustomItems(id, setOf("k1"), it) }.await()
        await("delete pushed") { "deleted [k1]" in calleeEv.log }
        Got().also { b.updateCustomItems(id, mapOf("k3" to "v3"), it) }.await()
        await("update by id pushed") { "updated [k3]" in callerEv.log }
        // After k1 is removed and k3 is added, A's copy holds k2 and k3, so A applied both its own
        // delete and B's pushed update.
        assertEquals(mapOf("k2" to "v2", "k3" to "v3"), a.customItems)

        val all = Got().also { callee.deleteAllCustomItems(it) }.await()
        // deleteAllCustomItems yields the now-empty map along with the keys it removed.
        assertEquals(emptyMap<String, String>() to listOf("k2", "k3"), all.value)
        await("delete all pushed") { "deleted [k2, k3]" in callerEv.log }
        assertEquals(emptyMap<String, String>(), a.customItems)

        // An id that belongs to no call is refused with 400200, reported in the handler.
        assertEquals(400200, Got().also { SendBirdCall.updateCustomItems("no-such-call", mapOf("k" to "v"), it) }.await().e?.code)
        a.end()
        awaitEnded()
    }

    @Test
    fun recordingCaptureAndPushTokens() {
        val (a, callee) = connect(video = true)
        // The recording goes under the application's cache directory, which Robolectric provides.
        val options = RecordingOptions(RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS, app.cacheDir.path, "rec")
        // The recording id arrives through onRecordingStarted, and stopRecording takes that id
        // back, returning true here.
        val started = Got().also { a.startRecording(options, it) }.await()
        assertNull(started.e)
        await("recording seen") { "recording RECORDING" in calleeEv.log }
        assertTrue(a.stopRecording(started.value as String))
        await("recording stop seen") { "recording NONE" in calleeEv.log }

        // observer keeps the CapturerObserver passed to the custom capturer in initialize, so the
        // test can push a frame by hand.
        var observer: CapturerObserver? = null
        a.setCustomVideoCapturer(object : VideoCapturer {
            override fun initialize(helper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
                observer = capturerObserver
            }
            override fun startCapture(width: Int, height: Int, framerate: Int) {}
            override fun stopCapture() {}
            override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}
            override fun dispose() {}
            override fun isScreencast() = false
        })
        a.setLocalVideoView(SendBirdVideoView(app))
        a.setRemoteVideoView(SendBirdVideoView(app))
        // Runs pending main-looper work. observer must be set before the frame is pushed below, or
        // the !! throws.
        idle()
        // The capture is requested before any frame exists. The 640x480 frame pushed next is what
        // completes it, so the bitmap width is 640.
        val local = Got().also { a.captureLocalVideoView(it) }
        observer!!.onFrameCaptured(VideoFrame(640, 480, 0, 0))
        assertEquals(640, (local.await().value as Bitmap).width)
        // The WebRTC stand-in carries no media between the two clients, so no remote frame comes.
        assertEquals(1800603, Got().also { a.captureRemoteVideoView(it) }.await().e?.code)
        callee.end()
        awaitEnded()

        // The token is registered with false and then removed, so the canceled call that B places
        // next must leave no push record for "fcm-r".
        assertNull(Got().also { SendBirdCall.registerPushToken("fcm-r", false, it) }.await().e)
        assertNull(Got().also { SendBirdCall.unregisterPushToken("fcm-r", it) }.await().e)
        // dial(fromA = false) makes B the caller, and ending B's own call before A answers cancels
        // it.
        dial(fromA = false).first.end()
        awaitEnded()
        assertTrue(server.calls.fcm.none { it.first == "fcm-r" })
    }

    @Test
    fun incomingCallFromFirebaseMessageData() {
        // A registers "fcm-a" before signing out, so the call B places while A is offline leaves a
        // push record for that token.
        assertNull(Got().also { SendBirdCall.registerPushToken("fcm-a", true, it) }.await().e)
        SendBirdCall.deauthenticate(null)
        // Once the server no longer counts user 1 online, B's call reaches A only through the
        // stored push payload.
        await("A offline") { !server.calls.online("1") }
        // These fresh logs replace the ones dial() would set up. dial() itself cannot be used here
        // because it waits for ringing.
        callerEv = Events()
        calleeEv = Events()
        val got = Got()
        // The caller's listener is attached right away, before the dial handler has completed.
        val call = b.dial(DialParams("1"), got)!!.apply { setListener(callerEv) }
        got.await()

        // The last payload stored for "fcm-a" is handed to the SDK as Firebase data. A true result
        // means the SDK took it, and the ring listener then sets ringing.
        assertTrue(SendBirdCall.handleFirebaseMessageData(server.calls.fcm.last { it.first == "fcm-a" }.second))
        await("ringing") { ringing != null }
        assertEquals(call.callId, ringing!!.callId)
        assertEquals("Consultant One", ringing!!.caller?.nickname)
        // A signs back in before accepting, because the incoming call arrived while A had no
        // session.
        signInA()
        ringing!!.accept(AcceptParams())
        await("connected") { "connected" in callerEv.log && "connected" in calleeEv.log }
        call.end()
        awaitEnded()
        // A's side ends as COMPLETED because it was answered before B ended it.
        assertEquals(DirectCallEndResult.COMPLETED, ringing!!.endResult)
    }
}
