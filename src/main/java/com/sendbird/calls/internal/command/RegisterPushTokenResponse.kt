/*
 * Reply type with no fields of its own; it only marks an ApiResponse.
 */
package com.sendbird.calls.internal.command

internal class RegisterPushTokenResponse : ApiResponse
