package com.sendbird.calls.internal.command

/**
 * A reply ApiClient accepts from an HTTP request.
 */
internal interface ApiResponse : Response
