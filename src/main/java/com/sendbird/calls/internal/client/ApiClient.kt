/*
 * Sends API request commands over HTTP with OkHttp and returns parsed commands or errors through a
 * callback. send checks the command type and URL, builds the headers (adding the session token
 * when one is set), picks the HTTP verb and URL form, then enqueues the call through newCall.
 * newCall reads the response body as a string through parseResponse, and send's callback parses
 * that text with CommandFactory and sorts it into a success, an error response or a failure.
 * sessionToken is mutable state read on every send, so it must be set before any request that
 * requires it.
 */
package com.sendbird.calls.internal.client

import android.os.Build
import android.util.Log

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.Call
import com.sendbird.calls.shadow.okhttp3.Callback
import com.sendbird.calls.shadow.okhttp3.MediaType
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.RequestBody
import com.sendbird.calls.shadow.okhttp3.Response

import java.io.IOException

internal class ApiClient(private val baseUrl: String, internal val clientId: String) {
    /**
     * Empty means no token. send then leaves out the session header and fails any request whose
     * isSessionTokenRequired is true.
     */
    internal var sessionToken = ""

    private val okHttpClient = OkHttpClient()
    private val mediaTypeJson = MediaType.parse("application/json; charset=utf-8")

    init {
        Logger.d("[ApiClient] init(baseUrl: $baseUrl, clientId: $clientId)")
    }

    internal fun send(request: Command, handler: ((Command?, SendBirdException?) -> Unit)?) {
        Logger.d("[ApiClient] send(command: $request, handler: $handler) baseUrl: $baseUrl, clientId: $clientId")
        // Only API requests are sent over HTTP; other commands are ignored here.
        if (request !is ApiRequest) {
            return
        }

        val url = request.url
        // This check and the token check below call the handler synchronously on the caller's
        // thread, before any network work starts.
        if (url.isEmpty()) {
            Logger.e("[ApiClient] url is empty. ${request.javaClass.simpleName}")
            handler?.invoke(null, SendBirdException.getSendBirdException("HTTP URL"))
            return
        }

        val builder = Request.Builder()
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("User-Agent", "calls-android/1.4.0")
            .header("SendBird", "android,${getOSVersion()},1.4.0")
            .header("SBCall-Client-Id", clientId)
        // A stored token is attached to every request, even ones that do not need it. Only when
        // the token is empty does isSessionTokenRequired decide whether to fail with 1800303
        // before anything is sent.
        if (sessionToken.isNotEmpty()) {
            builder.header("SBCall-Session-Token", sessionToken)
        } else if (request.isSessionTokenRequired) {
            Logger.e("[ApiClient] sessionToken is null.")
            handler?.invoke(null, SendBirdException.getSendBirdException(1800303))
            return
        }
        request.shortLivedToken?.let {
            builder.header("sbcall-short-time-token", it)
        }
        Logger.d("[ApiClient] API request: ${request.method} ${getHttpUrl(request)} payload: ${request.payload}")
        // GET puts the payload in the query string through getHttpUrl. POST, PUT and DELETE send
        // the payload as a JSON body and join baseUrl and url directly.
        when (request.method) {
            ApiRequest.HttpRequestMethod.GET -> {
                builder.get()
                builder.url(getHttpUrl(request))
            }
            ApiRequest.HttpRequestMethod.POST -> {
                builder.post(RequestBody.create(mediaTypeJson, request.payload))
                builder.url(baseUrl + request.url)
            }
            ApiRequest.HttpRequestMethod.PUT -> {
                builder.put(RequestBody.create(mediaTypeJson, request.payload))
                builder.url(baseUrl + request.url)
            }
            ApiRequest.HttpRequestMethod.DELETE -> {
                builder.delete(RequestBody.create(mediaTypeJson, request.payload))
                builder.url(baseUrl + request.url)
            }
        }

        val okhttpRequest = builder.build()
        // This lambda runs on OkHttp's callback thread, so the caller's handler is invoked there.
        // An ErrorResponse is passed along with an exception built from its code and message. A
        // null parse result, or a command that is not an ApiResponse, yields code 1800205 and no
        // command.
        newCall(okhttpRequest) { responseData: String?, e: SendBirdException? ->
            responseData?.let {
                val commandResponse = CommandFactory.parseApiCommand(request, it)
                if (null == commandResponse) {
                    Logger.e("[ApiClient] Failed to parse response into Command.")
                    handler?.invoke(
                        null, SendBirdException.getSendBirdExceptionWithMessage(
                            1800205,
                            "Failed to parse response"
                        )
                    )
                } else if (commandResponse is ErrorResponse) {
                    handler?.invoke(commandResponse, SendBirdException.getSendBirdExceptionWithMessage(commandResponse.code, commandResponse.message))
                } else if (commandResponse is ApiResponse) {
                    handler?.invoke(commandResponse, null)
                } else {
                    handler?.invoke(
                        null, SendBirdException.getSendBirdExceptionWithMessage(
                            1800205,
                            "Parsed command ${commandResponse.javaClass.simpleName} is not a ApiResponse."
                        )
                    )
                }
                // Returning here skips the error branch below. newCall never passes both data and
                // an exception, so only one path fires per call.
                return@newCall
            }
            e?.let {
                handler?.invoke(null, it)
            }
        }
    }

    private fun newCall(request: Request, handler: (String?, SendBirdException?) -> Unit) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("[ApiClient] onFailure(). request = " + request.toString() + " isCanceled = " + call.isCanceled() + ", " + Log.getStackTraceString(e))
                // Canceled calls are dropped silently, so the handler given to send never fires
                // for them.
                if (!call.isCanceled()) {
                    handler(null, SendBirdException.getSendBirdExceptionWithMessage(1800200, e.message))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A body of any HTTP status is passed on as text, and the status code is only
                    // logged. CommandFactory must therefore recognise errors from the body
                    // content.
                    val responseData: String = parseResponse(response)
                    handler(responseData, null)
                } catch (e: SendBirdException) {
                    Logger.e("[ApiClient] Failed to parse response. $e")
                    handler(null, e)
                }
            }
        })
    }

    @Throws(SendBirdException::class)
    private fun parseResponse(response: Response): String {
        val body = response.body()
        if (body == null) {
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, "Response is null")
        }
        try {
            // string() reads the whole body into memory and closes it. Any failure while reading
            // is rethrown as code 1800200.
            val responseData = body.string()
            Logger.d("[ApiClient] API response: ${response.code()} $responseData")

            return responseData
        } catch (e: Exception) {
            Logger.e("[ApiClient] Failed to get Response's body. ${e.message}")
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, e.message)
        }
    }

    private fun getOSVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    /**
     * This builds the full URL only for GET. For example, url "/v1/x" with payload "a=1" gives
     * baseUrl + "/v1/x?a=1". For other verbs it returns just the relative url, which send only
     * writes to the log, because it builds those URLs itself.
     */
    private fun getHttpUrl(request: ApiRequest): String {
        return if (request.method == ApiRequest.HttpRequestMethod.GET) {
            val httpUrl = baseUrl + request.url
            if (request.payload.isNotEmpty()) {
                "$httpUrl?${request.payload}"
            } else {
                httpUrl
            }
        } else {
            request.url
        }
    }
}
