/*
 * Reply to a stats post; it declares no fields beyond ApiResponse.
 */
package com.sendbird.calls.internal.command

internal class StatsLogResponse : ApiResponse
