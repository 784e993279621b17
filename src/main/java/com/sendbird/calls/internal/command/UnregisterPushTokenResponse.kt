/*
 * Reply to deleting one push token; no fields of its own.
 */
package com.sendbird.calls.internal.command

internal class UnregisterPushTokenResponse : ApiResponse
