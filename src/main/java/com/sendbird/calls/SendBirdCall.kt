/*
 * A process-wide entry point that keeps one SendBirdCallMain, created or re-pointed by init(), and
 * passes each public call to it after logging the call. Until init() succeeds, the instance getter
 * throws the init runtime exception rather than returning null, so every forwarding method throws
 * instead of doing nothing. Options holds shared settings: timeouts, sound resources, audio source
 * and the thread or Handler chosen by setThreadOption. runOnThreadOption reads that choice when it
 * runs, so a change affects every later post.
 */
package com.sendbird.calls

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

object SendBirdCall {
    /**
     * Level values for setLoggerLevel, which writes them to Logger.level unchecked.
     */
    const val LOGGER_NONE = 0
    const val LOGGER_ERROR = 1
    const val LOGGER_WARNING = 2
    const val LOGGER_INFO = 3

    const val VERSION = "1.4.0"

    @JvmStatic
    var applicationId: String = ""
        private set
    /**
     * Bound to the main Looper, so runnables posted here run on the UI thread in post order.
     */
    private val uiThreadHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    internal fun runOnThreadOption(runnable: () -> Unit) {
        // When HANDLER is selected but no handler has been stored, the safe call skips the post
        // and the runnable never runs.
        when (Options.threadOption) {
            Options.ThreadOption.UI_THREAD -> {
                runOnUIThread(runnable)
            }
            Options.ThreadOption.HANDLER -> {
                Options.handlerForThreadOption?.post(runnable)
            }
        }
    }

    @JvmStatic
    internal fun runOnThreadOption(runnable: Runnable) {
        // Wraps the Runnable in a lambda so Java callers share the same dispatch path.
        runOnThreadOption {
            runnable.run()
        }
    }

    @JvmStatic
    internal fun runOnUIThread(runnable: () -> Unit) {
        uiThreadHandler.post(runnable)
    }

    enum class SoundType {
        DIALING, RINGING, RECONNECTING, RECONNECTED
    }

    object Options {
        enum class ThreadOption {
            UI_THREAD,
            HANDLER
        }

        /**
         * Default is UI_THREAD, so before setThreadOption runs, dispatched work goes to the main
         * thread.
         */
        var threadOption: ThreadOption = ThreadOption.UI_THREAD
        var handlerForThreadOption: Handler? = null
        @JvmStatic
        var ringingTimeoutSec: Int = 60
        @JvmStatic
        var callConnectionTimeoutSec: Int = 60
        @JvmStatic
        var soundResIdMap: ConcurrentHashMap<SoundType, Int> = ConcurrentHashMap()

        @JvmStatic
        fun setThreadOption(threadOption: ThreadOption, handler: Handler) {
            Logger.i("[SendBirdCall] setThreadOption(threadOption: $threadOption, handler: $handler)")
            this.threadOption = threadOption
            if (threadOption == ThreadOption.HANDLER) {
                handlerForThreadOption = handler
            }
        }

        @JvmStatic
        fun setRingingTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setRingingTimeout(timeout: $timeout)")
            // Values of zero or less are dropped with no error: setRingingTimeout(0) leaves the
            // value at 60, or at the last positive value set.
            if (timeout > 0) {
                ringingTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun setCallConnectionTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setCallConnectionTimeout(timeout: $timeout)")
            // Same rule as the ringing timeout: a non-positive timeout keeps the current value.
            if (timeout > 0) {
                callConnectionTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun addDirectCallSound(soundType: SoundType, resId: Int) {
            Logger.i("[SendBirdCall] addDirectCallSound(soundType: $soundType, resId: $resId)")
            // A second call for the same SoundType replaces the earlier resource id; the
            // concurrent map lets this run alongside readers on other threads.
            soundResIdMap[soundType] = resId
        }

        @JvmStatic
        fun removeDirectCallSound(soundType: SoundType) {
            Logger.i("[SendBirdCall] removeDirectCallSound(soundType: $soundType)")
            // Removing a type that has no entry does nothing.
            soundResIdMap.remove(soundType)
        }

        @JvmStatic
        var preferredAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
            set(value) {
                Logger.i("[SendBirdCall] setPreferredAudioSource(value: $value)")
                when (value) {
                    MediaRecorder.AudioSource.CAMCORDER,
                    MediaRecorder.AudioSource.DEFAULT,
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.REMOTE_SUBMIX,
                    MediaRecorder.AudioSource.UNPROCESSED,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_DOWNLINK,
                    MediaRecorder.AudioSource.VOICE_CALL,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.VOICE_UPLINK -> {
                        field = value
                    }
                    else -> {
                        Logger.w("[SendBirdCall] setPreferredAudioSource(audioSource: $value) failed due to an invalid parameter.")
                    }
                }
            }
    }

    /**
     * Null until the first successful init(); it is replaced only inside the synchronized init
     * block.
     */
    private var _instance: SendBirdCallMain? = null

    /**
     * The getter never returns null: an uninitialized state throws, so the safe calls on instance
     * below never take their null branch.
     */
    @get:Synchronized
    internal val instance: SendBirdCallMain?
        get() {
            return _instance ?: run {
                Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().")
                throw SendBirdException.getInitRuntimeException()
            }
        }

    @JvmStatic
    val sdkVersion: String = VERSION

    @JvmStatic
    fun setLoggerLevel(level: Int) {
        Logger.i("[SendBirdCall] setLoggerLevel(level: $level)")
        Logger.level = level
    }

    @JvmStatic
    fun init(context: Context, appId: String): Boolean {
        // Holding the class lock serializes concurrent init() calls, so two threads cannot both
        // see a null _instance and each build one.
        synchronized(SendBirdCall::class.java) {
            Logger.i("[SendBirdCall] init(appId: $appId)")
            // An empty appId returns false and leaves applicationId and _instance as they were.
            if (appId.isEmpty()) {
                Logger.e("[SendBirdCall] init() failed.")
                return false
            }

            Logger.d("[SendBirdCall] init() _instance: $_instance, applicationId: $applicationId, appId: $appId")

            // Three cases: the first call creates the instance; a repeat with the same appId
            // changes nothing and returns true; a new appId reuses the existing object. For
            // example, init(ctx, "A") then init(ctx, "B") deauthenticates, re-inits with "B" and
            // keeps the listeners.
            if (_instance == null) {
                applicationId = appId
                _instance = SendBirdCallMain(context, appId)
            } else if (applicationId != appId) {
                _instance?.also {
                    // The listener map is read before deauthenticate and init so each entry can be
                    // re-registered under its identifier afterwards.
                    val sendBirdCallListeners = it.getSendBirdCallListeners()

                    applicationId = appId
                    // Passing no handler means the deauthenticate outcome is not reported.
                    it.deauthenticate(null)

                    it.init(context, appId)

                    for (entry in sendBirdCallListeners) {
                        it.addListener(entry.key, entry.value)
                    }
                }
            }
        }

        return true
    }

    @JvmStatic
    fun authenticate(params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.i("[SendBirdCall] authenticate(userId: ${params.userId})")
        instance?.also {
            // The applicationId from init() goes along with the params, so authentication targets
            // the app the instance was last set up for.
            it.authenticate(applicationId, params, handler)
        }
    }

    @Deprecated("As of 1.1.0, replaced by {@link #deauthenticate(CompletionHandler)}.")
    @JvmStatic
    fun deauthenticate(pushToken: String?, handler: CompletionHandler?) {
        Logger.w("[SendBirdCall][@Deprecated] deauthenticate() with pushToken")
        instance?.also {
            // The given push token is forwarded as is; the non-deprecated overload below passes
            // null instead.
            it.deauthenticate(pushToken, handler)
        }
    }

    @JvmStatic
    fun deauthenticate(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] deauthenticate()")
        instance?.also {
            it.deauthenticate(null, handler)
        }
    }

    @JvmStatic
    val currentUser: User?
        get() {
            Logger.i("[SendBirdCall] getCurrentUser()")
            // Forwards to the instance, so before init() this throws instead of returning null.
            return instance?.getCurrentUser()
        }

    @JvmStatic
    fun registerPushToken(pushToken: String, unique: Boolean, handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] registerPushToken(pushToken: $pushToken, unique: $unique)")
        instance?.also {
            // The unique flag is forwarded unchanged; its effect is decided by the instance.
            it.registerPushToken(pushToken, unique, handler)
        }
    }

    @JvmStatic
    fun unregisterPushToken(pushToken: String, handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterPushToken(pushToken: $pushToken)")
        instance?.also {
            it.unregisterPushToken(pushToken, handler)
        }
    }

    @JvmStatic
    fun unregisterAllPushTokens(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterAllPushTokens()")
        instance?.also {
            it.unregisterAllPushTokens(handler)
        }
    }

    @JvmStatic
    fun addListener(identifier: String, listener: SendBirdCallListener) {
        Logger.i("[SendBirdCall] addListener($identifier)")
        instance?.also {
            // Listeners are keyed by identifier; these are the entries init() re-adds when the
            // appId changes.
            it.addListener(identifier, listener)
        }
    }

    @JvmStatic
    fun removeListener(identifier: String): SendBirdCallListener? {
        Logger.i("[SendBirdCall] removeListener($identifier)")
        // Returns whatever the instance reports as removed for that identifier.
        return instance?.removeListener(identifier)
    }

    @JvmStatic
    fun removeAllListeners() {
        Logger.i("[SendBirdCall] removeAllListeners()")
        instance?.also {
            it.removeAllListener()
        }
    }

    @JvmStatic
    fun addRecordingListener(identifier: String, listener: RecordingListener) {
        Logger.i("[SendBirdCall] addRecordingListener($identifier)")
        instance?.also {
            // Recording listeners are a separate registry from call listeners, and init() does not
            // carry them over when the appId changes.
            it.addRecordingListener(identifier, listener)
        }
    }

    @JvmStatic
    fun removeRecordingListener(identifier: String): RecordingListener? {
        Logger.i("[SendBirdCall] removeRecordingListener($identifier)")
        return instance?.removeRecordingListener(identifier)
    }

    @JvmStatic
    fun removeAllRecordingListeners() {
        Logger.i("[SendBirdCall] removeAllRecordingListeners()")
        instance?.also {
            it.removeAllRecordingListeners()
        }
    }

    @JvmStatic
    fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        Logger.i("[SendBirdCall] dial()")
        // The returned DirectCall comes straight from the instance; the handler is forwarded with
        // the params.
        return instance?.dial(params, handler)
    }

    @JvmStatic
    fun handleFirebaseMessageData(data: Map<String, String>): Boolean {
        Logger.i("[SendBirdCall] handleFirebaseMessageData()")
        // The instance's Boolean result is returned as is; the false fallback applies only to a
        // null instance, which the getter never yields.
        return instance?.handleFirebaseMessageData(data) ?: false
    }

    @JvmStatic
    fun handleWebhookCommand(payload: String): Boolean {
        Logger.i("[SendBirdCall] handleWebhookCommand()")
        return instance?.handleWebhookCommand(payload) ?: false
    }

    @JvmStatic
    fun getCall(callId: String): DirectCall? {
        Logger.i("[SendBirdCall] getCall(callId: $callId)")
        return instance?.getCall(callId)
    }

    @JvmStatic
    fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params): DirectCallLogListQuery {
        Logger.i("[SendBirdCall] createDirectCallLogListQuery()")
        // The explicit throw keeps the return type non-null; in practice the getter throws first
        // when init() has not run.
        return instance?.createDirectCallLogListQuery(params) ?: throw SendBirdException.getInitRuntimeException()
    }

    @JvmStatic
    fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] updateCustomItems(callId: $callId, customItems: $customItems, handler: $handler)")
        instance?.also {
            // The map, keys and handler are passed on untouched; validation, if any, happens in
            // the instance.
            it.updateCustomItems(callId, customItems, handler)
        }
    }

    @JvmStatic
    fun deleteCustomItems(callId: String, customItemKeys: Set<String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteCustomItems(callId: $callId, customItemKeys: $customItemKeys, handler: $handler)")
        instance?.also {
            it.deleteCustomItems(callId, customItemKeys, handler)
        }
    }

    @JvmStatic
    fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteAllCustomItems(callId: $callId, handler: $handler)")
        instance?.also {
            it.deleteAllCustomItems(callId, handler)
        }
    }

    @JvmStatic
    val ongoingCallCount: Int
        get() {
            Logger.i("[SendBirdCall] getOngoingCallCount()")
            // Like the other getters, this reaches the instance, so reading it before init()
            // throws rather than giving 0.
            return instance?.getOngoingCallCount() ?: 0
        }

    /**
     * Internal only; it clears calls through the same getter, so it also requires a prior init().
     */
    internal fun clearAllCalls() {
        instance?.also {
            it.clearAllCalls()
        }
    }
}
