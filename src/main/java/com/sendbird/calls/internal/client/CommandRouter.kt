/*
 * Sends call requests over the WebSocket when it is connected, and over the HTTP API client
 * otherwise. Commands arriving from the socket, from API responses and from push messages all
 * enter handleReceivedCommand, which queues Sequential commands per identifier in a
 * SequenceManager before route. route gives push and internal commands to the event receiver, and
 * matches WebSocket responses to pending acks by requestId. Every callback runs on one
 * single-thread executor, so callbacks run one at a time in the order they were submitted. init
 * must run first: until then the clients and the receiver are null and calls quietly do nothing.
 */
package com.sendbird.calls.internal.client

import android.text.TextUtils
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CallRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandListRequest
import com.sendbird.calls.internal.command.CommandListResponse
import com.sendbird.calls.internal.command.DirectCallSnapshotCommand
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.command.Request
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.internal.util.Logger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class CommandRouter : CommandSender {
    /**
     * Once it is shut down, runOnSingleThreadPool drops new work without running it.
     */
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * One SequenceManager per Sequential identifier, created when the first command with that
     * identifier arrives; nothing here removes them.
     */
    private val sequenceManagers: MutableMap<String, SequenceManager> = ConcurrentHashMap()
    private var testWebSocketOpenListener: (() -> Unit)? = null

    internal var isApiOnlyMode = false

    internal var eventReceiver: EventReceiver? = null
    /**
     * Holds pending request callbacks by requestId. route takes an entry when a WebSocketResponse
     * with that requestId arrives, and AckHandlerTask takes it after 60 seconds.
     * ConcurrentHashMap.remove hands the entry to only one of them.
     */
    internal val acks: MutableMap<String, AckHandler> = ConcurrentHashMap()

    private val webSocketEventListener = object : WebSocketClient.WebSocketEventListener {
        override fun onOpened() {
            testWebSocketOpenListener?.invoke()
            route(WebSocketConnectedCommand(), null, null)
        }

        override fun onClosed() {

        }

        // Socket commands carry no handler, so a response is answered only through a matching ack,
        // and anything else reaches the event receiver.
        override fun onCommandReceived(command: Command) {
            handleReceivedCommand(command, null, null)
        }
    }

    private var apiClient: ApiClient? = null
    private var webSocketClient: WebSocketClient? = null
        set(value) {
            field = value
            field?.webSocketEventListener = webSocketEventListener
        }

    /**
     * A CallRequest goes over the socket only when the socket is CONNECTED and API-only mode is
     * off; otherwise it goes through the API. An ApiRequest always goes through the API. A null or
     * any other request is dropped, and its handler is never called.
     */
    override fun send(request: Request?, handler: ((Command?, SendBirdException?) -> Unit)?) {
        when (request) {
            is CallRequest -> {
                val requestId = request.requestId
                if (handler != null) {
                    // Creating the AckHandler starts its 60-second timeout at once, on the API
                    // path as well.
                    acks[requestId] = AckHandler(requestId, handler)
                }
                when {
                    (webSocketClient?.connectionState ?: WebSocketClient.ConnectionState.CLOSED) == WebSocketClient.ConnectionState.CONNECTED && !isApiOnlyMode -> webSocketClient?.send(
                        request
                    ) { response, e ->
                        handleReceivedCommand(response, e, handler)
                    }

                    else -> {
                        // Here the socket is not usable (a null client counts as CLOSED). For
                        // example, while it is CONNECTING this request goes through the API, and
                        // no second connect is started.
                        webSocketClient?.let {
                            if (!it.isConnectingOrConnected()) it.connect()
                        }
                        apiClient?.send(request) { response, e ->
                            handleReceivedCommand(response, e, handler)
                        }
                    }
                }
            }

            is ApiRequest -> apiClient?.send(request) { response, e ->
                handleReceivedCommand(response, e, handler)
            }
        }
    }

    /**
     * Fetches the command lists for the given calls and replays them. An error response is
     * ignored, as is any response that is not a CommandListResponse.
     */
    override fun retrieveCommands(callIds: List<String>) {
        Logger.d("[CommandRouter] retrieveCommands(callIds: $callIds)")
        send(CommandListRequest(callIds)) { response, _ ->
            if (response is CommandListResponse) {
                // Drops caller-side lists that belong to another caller device. For example, with
                // clientId "A", a CALLER list whose callerClientId is "B" is skipped.
                response.commandLists
                    .filterNot { it.userRole == DirectCallUserRole.CALLER && clientId != it.callerClientId }
                    .forEach { list ->
                        Logger.d("[CommandRouter] myClientId: $clientId, commandList: $list")
                        // A callee-side list that belongs to another device may carry that
                        // device's answer.
                        if (list.userRole == DirectCallUserRole.CALLEE && !TextUtils.equals(clientId, list.calleeClientId)) {
                            list.acceptResponse?.let { acceptResponse ->
                                handleReceivedCommand(OtherDeviceAcceptedPushCommand(acceptResponse.callId), null, null)
                                // This return leaves only this list: its commands and snapshot are
                                // skipped, and the next list is still processed.
                                return@forEach
                            }
                            // A decline does not return, so this list's commands and snapshot
                            // still follow.
                            list.declineResponse?.let { declineResponse ->
                                route(OtherDeviceDeclinedPushCommand(declineResponse), null, null)
                            }
                        }

                        for (command in list.commands) {
                            // Passing through handleReceivedCommand keeps Sequential commands
                            // ordered.
                            handleReceivedCommand(command, null, null)
                        }
                        // The snapshot goes straight to route and skips sequencing.
                        route(DirectCallSnapshotCommand(list.callId, list.snapshot), null, null)
                    }
            }
        }
    }

    override fun setSessionToken(sessionToken: String) {
        Logger.d("[CommandRouter] setSessionToken()")
        // A client that has not been set yet is skipped.
        apiClient?.sessionToken = sessionToken
        webSocketClient?.sessionToken = sessionToken
    }

    override fun destroy() {
        Logger.d("[CommandRouter] destroy()")
        webSocketClient?.disconnect()
        // The executor, pending acks and their timers, and the sequence managers are left as they
        // are.
        setSessionToken("")
    }

    override fun onPushMessageReceived(command: Command) {
        // All other command types are ignored.
        if (command is FcmPushCommand) {
            handleReceivedCommand(command, null, null)
        }
    }

    /**
     * Call this before anything else.
     */
    internal fun init(
        apiClient: ApiClient,
        webSocketClient: WebSocketClient,
        eventReceiver: EventReceiver
    ) {
        Logger.d("[CommandRouter] init()")
        this.apiClient = apiClient
        this.webSocketClient = webSocketClient
        this.eventReceiver = eventReceiver
    }

    /**
     * Sequential commands go to their identifier's SequenceManager, whose listener routes them
     * with no error and no handler, so e and handler are not passed on. All other commands,
     * including a null command that carries an error, go straight to route.
     */
    internal open fun handleReceivedCommand(
        command: Command?,
        e: SendBirdException?,
        handler: ((Command?, SendBirdException?) -> Unit)?
    ) {
        when (command) {
            is Sequential -> {
                // A Sequential command with a null identifier throws here.
                val identifier: String = command.identifier!!
                val sequenceManager: SequenceManager? = sequenceManagers[identifier]
                if (sequenceManager != null) {
                    sequenceManager.insert(command)
                } else {
                    val newSequenceManager = SequenceManager()
                    // The listener is set before the first insert, so commands released by that
                    // insert already have somewhere to go.
                    newSequenceManager.listener = { sequential ->
                        route(sequential as Command, null, null)
                    }
                    // Of two threads first seeing an identifier, both insert through the one stored.
                    (sequenceManagers.putIfAbsent(identifier, newSequenceManager) ?: newSequenceManager).insert(command)
                }
            }

            else -> route(command, e, handler)
        }
    }

    /**
     * Push and internal commands go only to the event receiver; any handler passed in is not
     * called. For any other command, route works out the final error and handler and queues a
     * RouteRunnable.
     */
    private fun route(
        command: Command?,
        e: SendBirdException?,
        handler: ((Command?, SendBirdException?) -> Unit)?
    ) {
        var error = e
        var responseHandler = handler

        Logger.d("[CommandRouter] route(command: $command, e: $e, handler: $responseHandler)")

        when (command) {
            is PushCommand -> {
                return runOnSingleThreadPool {
                    eventReceiver?.onPushCommandReceived(command)
                }
            }

            is InternalCommand -> {
                return runOnSingleThreadPool {
                    eventReceiver?.dispatchInternalCommand(command)
                }
            }

            is Response -> {
                if (command is ErrorResponse) {
                    // An ErrorResponse replaces any error passed in with one built from its code
                    // and message.
                    error = SendBirdException.getSendBirdExceptionWithMessage(command.code, command.message)
                }
                if (command is WebSocketResponse) {
                    val requestId = command.requestId
                    // With a null or empty requestId, the handler passed in is kept.
                    if (!TextUtils.isEmpty(requestId)) {
                        acks.remove(requestId)?.let {
                            it.cancelAckTimer()
                            // If the timeout has already taken the ack, nothing is removed here
                            // and the handler passed in stays.
                            responseHandler = it.responseHandler
                        }
                    }
                }
            }
        }

        runOnSingleThreadPool(RouteRunnable(responseHandler, command, error))
    }

    /**
     * Null until init provides an API client.
     */
    private val clientId: String?
        get() = apiClient?.clientId

    private fun runOnSingleThreadPool(runnable: Runnable) {
        if (!singleThreadExecutor.isShutdown) {
            singleThreadExecutor.execute(runnable)
        }
    }

    internal fun connectWebSocket(listener: (() -> Unit)?) {
        // Kept after the call, so this listener runs on every later socket open, not only the next
        // one.
        testWebSocketOpenListener = listener
        webSocketClient?.connect()
    }

    internal fun disconnectWebSocket() {
        webSocketClient?.disconnect()
    }

    /**
     * Each ack owns a java.util.Timer, and so its own timer thread, until cancelAckTimer runs.
     */
    internal inner class AckHandler(
        val requestId: String,
        val responseHandler: (Command?, SendBirdException?) -> Unit,
    ) {
        val timer = Timer()

        init {
            // If cancelAckTimer is not called within 60000 ms (60 seconds), AckHandlerTask fires.
            timer.schedule(AckHandlerTask(this), 60000L)
        }

        fun cancelAckTimer() {
            timer.cancel()
        }
    }

    /**
     * A response no handler claims goes to the event receiver.
     */
    private inner class RouteRunnable(
        private val handler: ((Command?, SendBirdException?) -> Unit)?,
        private val command: Command?,
        private val e: SendBirdException?,
    ) : Runnable {
        override fun run() {
            // A handler gets the command and the error even when the command is null. Without a
            // handler, a null command is dropped along with its error.
            if (handler != null) handler.invoke(command, e) else command?.let { eventReceiver?.dispatch(it) }
        }
    }

    /**
     * Removes the unanswered ack, so a late response finds no handler, and fails the request.
     */
    private inner class AckHandlerTask(private val ack: AckHandler) : TimerTask() {
        override fun run() {
            // Cancelling the timer here lets its thread end after this run.
            ack.cancelAckTimer()
            // remove returns null if route already took the ack, so a request that got a reply in
            // time receives no timeout error.
            if (acks.remove(ack.requestId) != null) {
                // The timeout error goes through the same executor as every other callback.
                runOnSingleThreadPool(RouteRunnable(ack.responseHandler, null, SendBirdException.getSendBirdExceptionWithMessage(1800200, "Request timed out.")))
            }
        }
    }
}
