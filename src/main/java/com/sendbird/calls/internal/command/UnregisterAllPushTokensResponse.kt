/*
 * Reply to deleting all push tokens; it declares no fields of its own.
 */
package com.sendbird.calls.internal.command

internal class UnregisterAllPushTokensResponse : ApiResponse
