package com.sendbird.calls.handler

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.SendBirdException

interface DirectCallLogListQueryResultHandler {
    /**
     * The next page of call logs, or null with the error.
     */
    fun onResult(callLogs: List<DirectCallLog>?, e: SendBirdException?)
}
