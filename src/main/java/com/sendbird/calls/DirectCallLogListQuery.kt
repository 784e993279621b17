/*
 * Fetches the current user's direct call logs page by page. Each next() sends one request and
 * keeps the server's next-page token so the following call resumes where the last page ended. An
 * atomic loading flag allows only one request at a time, so an overlapping call fails at once
 * instead of fetching the same page twice. A successful response stores the token and the has-more
 * flag before the page reaches the handler. Every outcome is delivered through
 * SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler
import com.sendbird.calls.internal.UserContainer
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.DirectCallLogListRequest
import com.sendbird.calls.internal.command.DirectCallLogListResponse
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

class DirectCallLogListQuery private constructor(
    private val commandSender: CommandSender,
    private val params: Params,
    private val userContainer: UserContainer
) {
    /**
     * Null until the first response arrives, so the first request starts from the beginning; it is
     * replaced by each response's nextToken.
     */
    private var token: String? = null

    private val _isLoading = AtomicBoolean(false)
    val isLoading: Boolean
        get() = _isLoading.get()

    /**
     * Starts true so the first next() always sends a request; once false, next() answers with an
     * empty list and sends nothing.
     */
    private val hasNext = AtomicBoolean(true)
    fun hasNext(): Boolean {
        return hasNext.get()
    }

    fun next(handler: DirectCallLogListQueryResultHandler?) {
        Logger.i("[DirectCallLogListQuery] next(handler: $handler)")
        if (!hasNext.get()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(ArrayList(), null)
            }
            return
        }
        if (!_isLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(1800206))
            }
            return
        }
        val currentUser = userContainer.currentUser
        if (currentUser != null) {
            // Send request
            commandSender.send(
                DirectCallLogListRequest(
                    currentUser.userId,
                    params.myRole,
                    params.endResults,
                    params.limit,
                    token
                )
            ) { command, e ->
                _isLoading.set(false)
                // The loading flag was cleared just above and token and hasNext are left
                // untouched, so calling next() again retries the same page.
                if (e != null) {
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(null, e)
                    }
                    return@send
                }

                if (command is DirectCallLogListResponse) {
                    token = command.nextToken
                    hasNext.set(command.hasNext())
                    SendBirdCall.runOnThreadOption { handler?.onResult(command.callLogs, null) }
                } else {
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(
                            null, SendBirdException.getSendBirdException(
                                1800205
                            )
                        )
                    }
                }
            }
        } else {
            // Releases the flag taken by compareAndSet; without this, every later call would be
            // rejected as already loading.
            _isLoading.set(false)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(
                    null, SendBirdException.getSendBirdException(
                        1800303
                    )
                )
            }
        }
    }

    class Params {
        internal var myRole: DirectCallUserRole? = null
        internal var endResults: List<DirectCallEndResult>? = null
        internal var limit: Int = 10

        fun setMyRole(myRole: DirectCallUserRole): Params = apply { this.myRole = myRole }
        fun setEndResults(endResults: List<DirectCallEndResult>): Params = apply { this.endResults = endResults }
        /**
         * Clamps to 1..100, and non-positive values fall back to the default: 0 gives 10, 250
         * gives 100, and 42 stays 42.
         */
        fun setLimit(limit: Int): Params = apply {
            if (limit <= 0) {
                this.limit = 10
            } else if (limit > 100) {
                this.limit = 100
            } else {
                this.limit = limit
            }
        }
    }

    companion object {
        internal fun createDirectCallLogListQuery(
            commandSender: CommandSender,
            params: Params,
            userContainer: UserContainer
        ): DirectCallLogListQuery {
            return DirectCallLogListQuery(commandSender, params, userContainer)
        }
    }
}
