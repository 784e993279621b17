package com.sendbird.calls.internal.command

/**
 * The WebSocket has (re)opened.
 */
internal class WebSocketConnectedCommand : InternalCommand
