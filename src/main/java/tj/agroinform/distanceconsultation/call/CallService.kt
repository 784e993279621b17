/*
 * Bridges the calling library to an Android foreground service for one current call. dial and the
 * incoming-call listener both hand the call to track. track stores it as current, sets its
 * listener and starts the service with an action that names the notification to show. The
 * notification's buttons start the service again with accept, decline or end actions that act on
 * the current call. The listener arms the duration limit on connect, and when the current call
 * ends it clears pending limits and stops the service.
 */
package tj.agroinform.distanceconsultation.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.sendbird.calls.AcceptParams
import com.sendbird.calls.CallOptions
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.SendBirdCallListener
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.utils.ToastUtils

/**
 * Keeps the current consultation call in a foreground notification: End while it runs, Accept and
 * Decline while an incoming call rings. A dialled call is ended after its paid minutes.
 */
class CallService : Service() {

    companion object {
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_RING = "ring"
        private const val ACTION_ONGOING = "ongoing"
        private const val ACTION_ACCEPT = "accept"
        private const val ACTION_DECLINE = "decline"
        private const val ACTION_END = "end"

        /**
         * Shared by the static entry points and the service instance. Each newly tracked call
         * replaces it, and it is cleared only when that same call ends.
         */
        private var current: DirectCall? = null
        /**
         * A main-thread Handler for duration limits. removeCallbacksAndMessages(null) in onEnded
         * drops every pending limit, not only the ending call's.
         */
        private val timer = Handler(Looper.getMainLooper())

        fun dial(context: Context, calleeId: String?, isVideoCall: Boolean, maxCallDuration: Int) {
            // With a null or empty callee, nothing is dialled and no error is shown.
            if (calleeId.isNullOrEmpty()) return
            SendBirdCall.init(context.applicationContext, context.getString(R.string.calls_app_id))
            val params = DialParams(calleeId).setVideoCall(isVideoCall)
                .setCallOptions(CallOptions().setAudioEnabled(true).setVideoEnabled(isVideoCall))
            SendBirdCall.dial(params, object : DialHandler {
                override fun onResult(call: DirectCall?, e: SendBirdException?) {
                    if (call != null && e == null) track(context, call, ACTION_ONGOING, maxCallDuration)
                    else ToastUtils.showToast(context, e?.message ?: context.getString(R.string.unknown_error))
                }
            })
        }

        /** Makes an incoming call ring; called once the user is authenticated. */
        fun listenForCalls(context: Context) {
            val app = context.applicationContext
            SendBirdCall.addListener(CallService::class.java.name, object : SendBirdCallListener() {
                override fun onRinging(call: DirectCall) {
                    // Passing 0 means incoming calls get no duration limit.
                    track(app, call, ACTION_RING, 0)
                }
            })
        }

        private fun track(context: Context, call: DirectCall, action: String, maxCallDuration: Int) {
            val app = context.applicationContext
            current = call
            call.setListener(object : DirectCallListener() {
                override fun onConnected(call: DirectCall) {
                    // The limit is in minutes. For example, maxCallDuration 15 posts end() 900,000
                    // ms after connecting; zero or a negative value arms nothing.
                    if (maxCallDuration > 0) timer.postDelayed({ call.end() }, maxCallDuration * 60_000L)
                }

                override fun onEnded(call: DirectCall) {
                    timer.removeCallbacksAndMessages(null)
                    // Only the current call stops the service. An older call ending after a newer
                    // one was tracked leaves the service running.
                    if (current === call) {
                        current = null
                        app.stopService(Intent(app, CallService::class.java))
                    }
                }
            })
            // The action decides which notification onStartCommand posts.
            ContextCompat.startForegroundService(app, Intent(app, CallService::class.java).setAction(action))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read once, so every branch acts on the call tracked when this intent is delivered.
        val call = current
        // Decline, end and a null or unknown action all fall to the last branch, which ends the
        // current call and stops the service.
        when (intent?.action) {
            ACTION_RING -> startForeground(NOTIFICATION_ID, notification(R.string.incoming_call,
                ACTION_ACCEPT to R.string.accept, ACTION_DECLINE to R.string.decline))
            ACTION_ONGOING -> startForeground(NOTIFICATION_ID, notification(R.string.call_in_progress, ACTION_END to R.string.end_call))
            ACTION_ACCEPT -> {
                call?.accept(AcceptParams())
                // Reuses the same notification id, so the ringing notification is replaced by the
                // in-progress one with its End button.
                startForeground(NOTIFICATION_ID, notification(R.string.call_in_progress, ACTION_END to R.string.end_call))
            }
            else -> {
                call?.end()
                stopSelf()
            }
        }
        // With no current call, the service stops even after posting a notification.
        if (call == null) stopSelf()
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun notification(textId: Int, vararg actions: Pair<String, Int>): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every notification. Creating a channel whose id already exists does not add
            // a second channel.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textId))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
        // Each button gets its own request code i and its own action, so FLAG_UPDATE_CURRENT does
        // not make one PendingIntent replace another. Tapping a button restarts this service with
        // that action.
        actions.forEachIndexed { i, (action, titleId) ->
            val pending = PendingIntent.getService(this, i, Intent(this, CallService::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(0, getString(titleId), pending)
        }
        return builder.build()
    }
}
