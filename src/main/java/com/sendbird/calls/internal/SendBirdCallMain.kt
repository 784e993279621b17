/*
 * Every inbound command from the EventDispatcher reaches onCommand. There it is matched to a
 * DirectCall by call id, or a new call is created for a new dial or an unknown cancel. Outbound
 * requests go through commandRouter.send. Each completion turns the reply into a handler result
 * posted through SendBirdCall.runOnThreadOption. dial needs the user stored by a successful
 * authenticate. A call sits in `calls` from createCall until its endListener removes it.
 */
package com.sendbird.calls.internal

import android.content.Context
import com.sendbird.calls.AuthenticateParams
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallLogListQuery
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.client.ApiClient
import com.sendbird.calls.internal.client.CommandRouter
import com.sendbird.calls.internal.client.EventDispatcher
import com.sendbird.calls.internal.client.EventReceiver
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.AuthenticateRequest
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.CallPushCommand
import com.sendbird.calls.internal.command.CancelPushCommand
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.DeleteCustomItemsResponse
import com.sendbird.calls.internal.command.DialPushCommand
import com.sendbird.calls.internal.command.DirectCallSnapshotCommand
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.command.RegisterPushTokenRequest
import com.sendbird.calls.internal.command.UnregisterAllPushTokensRequest
import com.sendbird.calls.internal.command.UnregisterPushTokenRequest
import com.sendbird.calls.internal.command.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.UpdateCustomItemsResponse
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.util.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Owns the clients, the signed-in user and the calls, and routes the server's pushes to the calls
 * and listeners.
 */
internal class SendBirdCallMain(context: Context, appId: String) {
    /**
     * Made once for each instance and given to both the API and WebSocket clients, so calling init
     * again reuses it.
     */
    private val clientId = UUID.randomUUID().toString()
    private val commandRouter = CommandRouter()
    private val eventDispatcher = EventDispatcher()
    private val userContainer = UserContainer()
    /**
     * Copy-on-write, so onCommand and getCall can go through the list while calls are added or
     * removed without a ConcurrentModificationException.
     */
    private val calls = CopyOnWriteArrayList<DirectCall>()
    /**
     * Keyed by the identifier the caller chooses. Adding with an identifier already in use
     * replaces the earlier listener.
     */
    private val listeners = ConcurrentHashMap<String, SendBirdCallListener>()
    private val recordingListeners = ConcurrentHashMap<String, RecordingListener>()
    /**
     * Set by init, which the constructor calls, so it is always set before any other method runs.
     */
    private lateinit var context: Context
    private lateinit var soundManager: SoundManager

    init {
        // Registered before init creates the EventReceiver, so any command that receiver
        // dispatches already has a listener.
        eventDispatcher.listen { onCommand(it) }
        init(context, appId)
    }

    /**
     * Calling this again replaces the context, the sound manager and the router's clients for
     * appId. The user, the calls and the listeners are left as they are.
     */
    fun init(context: Context, appId: String) {
        this.context = context.applicationContext ?: context
        soundManager = SoundManager(this.context)
        commandRouter.init(
            ApiClient("http://api-$appId.calls.example", clientId),
            WebSocketClient("ws://ws-$appId.calls.example", clientId),
            EventReceiver(this.context, eventDispatcher),
        )
    }

    fun authenticate(appId: String, params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.d("[SendBirdCallMain] authenticate(appId: $appId, userId: ${params.userId})")
        // Success needs an AuthenticateResponse with both a user and a session token. A missing
        // reply, another reply type or an error takes the failure path.
        commandRouter.send(AuthenticateRequest(params.userId, params.accessToken)) { command, e ->
            val user = (command as? AuthenticateResponse)?.user
            val token = (command as? AuthenticateResponse)?.sessionToken
            if (e != null || user == null || token == null) {
                // A reply that is incomplete but has no error is reported as 1800205.
                SendBirdCall.runOnThreadOption { handler?.onResult(null, e ?: SendBirdException.getSendBirdException(1800205)) }
                return@send
            }
            // The user is stored and the session token set before the WebSocket connects and
            // before the push token is registered, so both go out with the session.
            userContainer.currentUser = user
            commandRouter.setSessionToken(token)
            commandRouter.connectWebSocket(null)
            // Registration gets a null handler, so its outcome is never reported. The handler
            // receives the user even if registration later fails.
            params.pushToken?.let { registerPushToken(it, params.isUnique, null) }
            SendBirdCall.runOnThreadOption { handler?.onResult(user, null) }
        }
    }

    fun deauthenticate(pushToken: String?, handler: CompletionHandler? = null) {
        // Clears the user and destroys the router, then reports e, which is null when no push
        // token was given.
        val signOut = { e: SendBirdException? ->
            userContainer.currentUser = null
            commandRouter.destroy()
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
        if (pushToken != null) {
            // The token is unregistered while the router still holds the session. Sign-out runs
            // even if that request fails, and its error goes to the handler.
            commandRouter.send(UnregisterPushTokenRequest(pushToken)) { _, e -> signOut(e) }
        } else {
            signOut(null)
        }
    }

    fun getCurrentUser(): User? = userContainer.currentUser

    fun registerPushToken(pushToken: String, unique: Boolean, handler: CompletionHandler?) =
        commandRouter.send(RegisterPushTokenRequest(pushToken, unique), completion(handler))

    fun unregisterPushToken(pushToken: String, handler: CompletionHandler?) =
        commandRouter.send(UnregisterPushTokenRequest(pushToken), completion(handler))

    fun unregisterAllPushTokens(handler: CompletionHandler?) =
        commandRouter.send(UnregisterAllPushTokensRequest(), completion(handler))

    /**
     * The reply's content is ignored; only e reaches the handler.
     */
    private fun completion(handler: CompletionHandler?): (Command?, SendBirdException?) -> Unit = { _, e ->
        SendBirdCall.runOnThreadOption { handler?.onResult(e) }
    }

    /**
     * Returns a copy, so changes the caller makes do not affect the registered listeners.
     */
    fun getSendBirdCallListeners(): Map<String, SendBirdCallListener> = HashMap(listeners)

    fun addListener(identifier: String, listener: SendBirdCallListener) {
        listeners[identifier] = listener
    }

    fun removeListener(identifier: String): SendBirdCallListener? = listeners.remove(identifier)

    fun removeAllListener() = listeners.clear()

    fun addRecordingListener(identifier: String, listener: RecordingListener) {
        recordingListeners[identifier] = listener
    }

    fun removeRecordingListener(identifier: String): RecordingListener? = recordingListeners.remove(identifier)

    fun removeAllRecordingListeners() = recordingListeners.clear()

    /**
     * Without a signed-in user the handler gets 1800303 and no call is made.
     */
    fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        // When there is no user, null is returned and the handler is posted the error instead of a
        // call being made.
        val user = userContainer.currentUser ?: run {
            SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException(1800303)) }
            return null
        }
        // createCall adds the call to `calls` before dialing starts, while its call id is still
        // null.
        return createCall(null).also { it.dial(user, params, handler) }
    }

    /**
     * The data's "calls_push" entry holds one push in the WebSocket's JSON form.
     */
    fun handleFirebaseMessageData(data: Map<String, String>): Boolean {
        // A missing entry, text that cannot be parsed, or a non-push command returns false and
        // forwards nothing. A push is wrapped in FcmPushCommand, which onCommand later unwraps.
        val command = data["calls_push"]?.let { CommandFactory.parseCallCommand(it) } as? PushCommand ?: return false
        commandRouter.onPushMessageReceived(FcmPushCommand(command))
        return true
    }

    fun handleWebhookCommand(payload: String): Boolean {
        // Passed to the router unwrapped, with null for the two other arguments.
        val command = CommandFactory.parseCallCommand(payload) as? PushCommand ?: return false
        commandRouter.handleReceivedCommand(command, null, null)
        return true
    }

    /**
     * Returns the first call with this id, or null. A call whose id is still null never matches.
     */
    fun getCall(callId: String): DirectCall? = calls.find { it.callId == callId }

    fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params): DirectCallLogListQuery =
        DirectCallLogListQuery.createDirectCallLogListQuery(commandRouter, params, userContainer)

    fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        commandRouter.send(UpdateCustomItemsRequest(callId, customItems)) { command, e ->
            val response = command as? UpdateCustomItemsResponse
            // isExpected is true only for an UpdateCustomItemsResponse. Any other reply leaves
            // items, keys and affectedAt null.
            onCustomItemsResult(callId, response != null, response?.customItems, response?.updatedKeys, response?.affectedAt, e, handler)
        }
    }

    fun deleteCustomItems(callId: String, customItemKeys: Set<String>, handler: CustomItemsHandler?) =
        sendDeleteCustomItems(callId, customItemKeys, handler)

    /**
     * Passes a null key set to DeleteCustomItemsRequest, where deleteCustomItems passes the given
     * keys.
     */
    fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) = sendDeleteCustomItems(callId, null, handler)

    private fun sendDeleteCustomItems(callId: String, customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        commandRouter.send(DeleteCustomItemsRequest(callId, customItemKeys)) { command, e ->
            val response = command as? DeleteCustomItemsResponse
            onCustomItemsResult(callId, response != null, response?.customItems, response?.deletedKeys, response?.affectedAt, e, handler)
        }
    }

    /**
     * A reply of another type fails with the server's error, or 1800208 if there is none.
     */
    private fun onCustomItemsResult(
        callId: String, isExpected: Boolean, customItems: Map<String, String>?, keys: List<String>?, affectedAt: Long?,
        e: SendBirdException?, handler: CustomItemsHandler?
    ) {
        // The local items change only for the expected reply type with no error and a non-null
        // map, and only if the call is still in `calls`. A missing affectedAt becomes 0.
        if (isExpected && e == null && customItems != null) getCall(callId)?.setCustomItems(customItems, affectedAt ?: 0)
        // An expected reply with e null gives no error. An unexpected reply with e null gives
        // 1800208. A non-null e is always passed on.
        val error = if (isExpected) e else e ?: SendBirdException.getSendBirdException(1800208)
        // Items and keys are passed on even when there is an error; for an unexpected reply both
        // are null.
        SendBirdCall.runOnThreadOption { handler?.onResult(customItems, keys, error) }
    }

    /**
     * Counts only calls still in `calls` whose isOngoing is true.
     */
    fun getOngoingCallCount(): Int = calls.count { it.isOngoing }

    /**
     * Only empties the list; the calls are not ended or told.
     */
    fun clearAllCalls() = calls.clear()

    private fun createCall(callId: String?): DirectCall {
        val call = DirectCall.createDirectCall(context, commandRouter, soundManager, callId, STATS_MEASURE_INTERVAL, STATS_SENDING_INTERVAL)
        // Removing the call on end stops getCall from finding it. A later dial push with the same
        // id then creates a new call.
        call.endListener = { calls.remove(it) }
        // The ringing call is sent to every registered SendBirdCallListener in one posted task.
        call.ringingListener = { ringing ->
            SendBirdCall.runOnThreadOption { listeners.values.forEach { it.onRinging(ringing) } }
        }
        // The call's own audio device change is passed back into that same call.
        call.audioDeviceChangeListener = { device, devices -> call.onAudioDeviceChanged(device, devices) }
        // Recorder calls back with (recordingId, options, filePath, e).
        call.recordingListener = { recordingId, options, filePath, e ->
            SendBirdCall.runOnThreadOption {
                // When e is null, every recording listener is told of success with the file path;
                // otherwise each is told of failure with e.
                recordingListeners.values.forEach {
                    if (e == null) it.onRecordingSucceeded(call, recordingId, options, filePath)
                    else it.onRecordingFailed(call, recordingId, e)
                }
            }
        }
        calls.add(call)
        return call
    }

    private fun onCommand(command: Command) {
        Logger.d("[SendBirdCallMain] onCommand(${command::class.java.simpleName})")
        when (command) {
            is FcmPushCommand -> onCommand(command.command)
            is WebSocketConnectedCommand -> {
                // On each WebSocket connection, pending commands are fetched for ongoing calls
                // that have an id. Nothing is sent when there are none.
                val callIds = calls.filter { it.isOngoing }.mapNotNull { it.callId }
                if (callIds.isNotEmpty()) commandRouter.retrieveCommands(callIds)
            }
            is DirectCallSnapshotCommand -> getCall(command.callId)?.onSnapshotReceived(command.snapshot)
            is DialPushCommand -> if (getCall(command.callId) == null) createCall(command.callId).onDialReceived(command)
            is CallPushCommand -> {
                val call = getCall(command.callId)
                // A known call gets every call push. For an unknown id only a cancel creates a
                // call; any other push is dropped.
                when {
                    call != null -> call.onEvent(command)
                    command is CancelPushCommand -> createCall(command.callId).onCancelReceivedWithoutCall(command)
                }
            }
            else -> {}
        }
    }

    companion object {
        // In seconds: stats are measured every second and logged every 10 s.
        private const val STATS_MEASURE_INTERVAL = 1
        /**
         * Used as the last two arguments of createDirectCall for every call created here.
         */
        private const val STATS_SENDING_INTERVAL = 10
    }
}
