/*
 * It declares no fields, so Gson maps nothing from the reply body.
 */
package com.sendbird.calls.internal.command

internal class CallSummaryResponse : ApiResponse
