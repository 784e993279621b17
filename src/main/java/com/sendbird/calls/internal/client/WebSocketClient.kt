/*
 * Keeps one OkHttp WebSocket to the calls server, authenticated by a session token in the query
 * string, and reconnects after any close or failure that disconnect() did not cause. connect()
 * builds the request and sets CONNECTING; onOpen sets CONNECTED, onClosing sets CLOSING, and
 * quit() resets to CLOSED. Text frames are parsed on a single-thread executor, so commands reach
 * webSocketEventListener in arrival order. send() writes only while CONNECTED and otherwise
 * reports a connection-closed error.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.LoginPushCommand
import com.sendbird.calls.internal.command.WebSocketRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.Response
import com.sendbird.calls.shadow.okhttp3.WebSocket
import com.sendbird.calls.shadow.okhttp3.WebSocketListener
import com.sendbird.calls.shadow.okio.ByteString
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class WebSocketClient(
    private val webSocketHost: String,
    private val clientId: String,
) {

    /**
     * Replaced on each connect and nulled by quit(); isCurrent() compares callbacks' sockets
     * against it to ignore stale ones.
     */
    private var webSocket: WebSocket? = null

    /**
     * Set by disconnect() and cleared by connect(). While true, close and failure callbacks don't
     * reconnect, and quit() notifies onClosed.
     */
    private var explicitDisconnect = false
    internal var webSocketEventListener: WebSocketEventListener? = null
    internal var connectionState = ConnectionState.CLOSED
    private val receiveExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Must be set before connect(), which otherwise logs an error and opens nothing.
     */
    internal var sessionToken: String? = null

    interface WebSocketEventListener {
        fun onOpened()
        fun onClosed()
        fun onCommandReceived(command: Command)
    }

    init {
        Logger.d("[WebSocketClient] init(webSocketHost: $webSocketHost, clientId: $clientId)")
    }

    enum class ConnectionState {
        CLOSED, CLOSING, CONNECTING, CONNECTED
    }

    private val webSocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.d("[WebSocketClient] onOpen().")
            connectionState = ConnectionState.CONNECTED

            webSocketEventListener?.onOpened()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger.d("[WebSocketClient][$clientId] onMessage(). Received text: \n$text")
            // Parsing and listener work run on receiveExecutor, not on the thread delivering
            // frames.
            receiveExecutor.execute { onMessageReceived(text) }
        }

        // Binary frames are only logged and never parsed.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Logger.d("[WebSocketClient] onMessage(). bytes = $bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.d("[WebSocketClient] onClosing(code: $code, reason: $reason)")
            if (!isCurrent(webSocket)) return
            connectionState = ConnectionState.CLOSING

            // onClosing, onClosed and onFailure each reconnect unless disconnect() was called, and
            // only for the socket in use: an old socket's late callbacks are ignored.
            if (!explicitDisconnect) reconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.d("[WebSocketClient] onClosed(code: $code, reason: $reason)")

            // onClosed leaves connectionState untouched; only reconnect's quit() changes it here.
            if (!explicitDisconnect && isCurrent(webSocket)) reconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.d("[WebSocketClient] onFailure(t: ${t.message} ")

            if (!explicitDisconnect && isCurrent(webSocket)) reconnect()
        }
    }

    internal fun isConnectingOrConnected(): Boolean {
        return connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED
    }

    /**
     * Nothing is queued while not connected. The handler, if given, gets an ErrorResponse with the
     * request's id plus an exception, both with code 1800204. When sent, the handler isn't invoked
     * here.
     */
    internal fun send(request: WebSocketRequest, handler: ((Command, SendBirdException) -> Unit)?) {
        if (connectionState == ConnectionState.CONNECTED) {
            Logger.d("[WebSocketClient] Send message: ${request::class.java.simpleName} ${request.payload}")
            webSocket?.send("${request.payload}\n")
        } else {
            handler?.invoke(
                ErrorResponse(
                    request.requestId,
                    1800204,
                    "Connection closed."
                ),
                SendBirdException.getSendBirdExceptionWithMessage(
                    1800204,
                    "Connection closed.",
                ),
            )
        }
    }

    @Synchronized
    internal fun connect() {
        Logger.d("[WebSocketClient] connect(). currentState = $connectionState")
        // Repeated calls while CONNECTING or CONNECTED open no second socket; CLOSED and CLOSING
        // both start a new one.
        if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.CONNECTING) {
            if (sessionToken == null) {
                Logger.e("[WebSocketClient] connect(). sessionToken is null.")
                return
            }

            // Reset explicit disconnection.
            explicitDisconnect = false

            val url = StringBuilder(webSocketHost)
                .append("/?sendbird_app_id=")
                .append(SendBirdCall.applicationId)
                .append("&sbcall_session_token=")
                .append(sessionToken)
                .append("&sbcall_client_id=")
                .append(clientId)
                .toString()

            val request: Request = Request.Builder()
                .header("User-Agent", "calls-android/1.4.0")
                .header("Request-Sent-Timestamp", System.currentTimeMillis().toString())
                .url(url)
                .build()
            Logger.d("[WebSocketClient] WS request: $webSocketHost (clientId: $clientId)")

            // A read timeout of 0 means no timeout, so an idle socket isn't dropped for lack of
            // incoming data.
            val client = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()

            connectionState = ConnectionState.CONNECTING
            webSocket = client.newWebSocket(request, webSocketListener)
            client.dispatcher().executorService().shutdown()
        }
    }

    internal fun disconnect() {
        // Set before quit() so callbacks caused by the close don't reconnect, and so quit()
        // reports onClosed.
        explicitDisconnect = true
        quit()
    }

    @Synchronized
    private fun quit() {
        Logger.d("[WebSocketClient] quit() explicitDisconnect: $explicitDisconnect")
        // On a reconnect the socket is cancelled at once; on an explicit disconnect only the
        // graceful close with code 1000 is attempted.
        if (!explicitDisconnect) webSocket?.cancel()

        try {
            Logger.d("[WebSocketClient] isClosedGracefully: ${webSocket?.close(1000, "")}")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Nulling webSocket makes the old socket fail isCurrent, so its late callbacks are
        // ignored.
        connectionState = ConnectionState.CLOSED
        webSocket = null

        // A reconnect's internal quit() stays silent to the listener; only explicit disconnects
        // are reported.
        if (explicitDisconnect) {
            webSocketEventListener?.onClosed()
        }
    }

    /**
     * Synchronized with connect() and quit(), so a socket's callback is weighed only once the
     * socket has been stored, and not after quit() has let it go.
     */
    @Synchronized
    private fun isCurrent(webSocket: WebSocket): Boolean = webSocket === this.webSocket

    /**
     * Runs on the calling OkHttp callback thread and blocks it for the back-off period before
     * connect(). connect() still does nothing if sessionToken is null or another attempt is
     * already CONNECTING.
     */
    private fun reconnect() {
        quit()

        try {
            // If interrupted, the stack trace is printed and connect() runs immediately.
            Thread.sleep(RECONNECTION_BACK_OFF_PERIOD)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        connect()
    }

    private fun onMessageReceived(text: String) {
        val command = CommandFactory.parseCallCommand(text)
        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command.")
            return
        }

        // Login pushes are dropped here and never reach the listener.
        if (command is LoginPushCommand) return

        dispatchCommand(command)
    }

    private fun dispatchCommand(command: Command) {
        Logger.d("[WebSocketClient] dispatchCommand(command: ${command::class.java.simpleName})")
        webSocketEventListener?.onCommandReceived(command)
    }

    companion object {
        /**
         * Milliseconds reconnect() waits between quit() and connect().
         */
        private const val RECONNECTION_BACK_OFF_PERIOD = 1000L
    }
}
