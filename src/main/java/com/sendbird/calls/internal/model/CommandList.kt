package com.sendbird.calls.internal.model

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.AcceptResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.DeclineResponse
import com.sendbird.calls.shadow.com.google.gson.JsonDeserializationContext
import com.sendbird.calls.shadow.com.google.gson.JsonDeserializer
import com.sendbird.calls.shadow.com.google.gson.JsonElement
import com.sendbird.calls.shadow.com.google.gson.annotations.JsonAdapter
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * One call's missed signals: the commands this client did not get, in order, and the call's
 * snapshot. accept and decline are set when the callee answered on some client.
 */
internal class CommandList {
    @SerializedName("call_id")
    val callId: String = ""

    @SerializedName("user_role")
    val userRole: DirectCallUserRole? = null

    @SerializedName("caller_client_id")
    val callerClientId: String? = null

    @SerializedName("callee_client_id")
    val calleeClientId: String? = null

    @SerializedName("accept")
    val acceptResponse: AcceptResponse? = null

    @SerializedName("decline")
    val declineResponse: DeclineResponse? = null

    @SerializedName("commands")
    @JsonAdapter(CommandsDeserializer::class)
    val commands: List<Command> = emptyList()

    @SerializedName("snapshot")
    val snapshot: DirectCallSnapshot? = null

    /**
     * Each element is a full command envelope; ones CommandFactory cannot parse are left out.
     */
    internal class CommandsDeserializer : JsonDeserializer<List<Command>> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<Command> =
            json.asJsonArray.filter { it.isJsonObject }.mapNotNull { CommandFactory.parseCallCommand(it.asJsonObject) }
    }
}
