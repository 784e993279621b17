// Payment gateway stand-in (the billing service behind payler_url, https://consult.example/gapi/): it answers
// unpaid for every session; it has no way to mark a session paid.
package tj.agroinform.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object PaymentGateway {
    private class Session(val orderId: Int) { var paid = false }

    private val sessions = LinkedHashMap<String, Session>()

    @Synchronized
    fun reset() = sessions.clear()

    @Synchronized
    fun startSession(body: String): Pair<Int, JsonObject> {
        val b = JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject
        val orderId = b.int("order_id")
        if (orderId == null || (b.dbl("amount") ?: 0.0) <= 0) return 400 to obj("error" to "order_id and amount are required")
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(orderId)
        return 200 to obj("session_id" to id)
    }

    @Synchronized
    fun orderOf(sessionId: String): Int? = sessions[sessionId]?.orderId

    @Synchronized
    fun isPaid(sessionId: String) = sessions[sessionId]?.paid == true
}
