/*
 * API reply that holds the CommandList entries read from the "call_signal" key; CommandFactory
 * selects it for a CommandListRequest.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.CommandList
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CommandListResponse : ApiResponse {
    @SerializedName("call_signal")
    internal val commandLists: List<CommandList>

    /**
     * Gson uses a no-arg constructor when one exists, so an absent "call_signal" key leaves an
     * empty list rather than null.
     */
    constructor() {
        commandLists = listOf()
    }

    constructor(commandLists: List<CommandList>) {
        this.commandLists = commandLists
    }
}
