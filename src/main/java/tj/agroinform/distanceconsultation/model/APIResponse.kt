/*
 * Mutable response holder whose fields stay null until assigned, except balance, which starts at
 * 0.0; toString prints every field.
 */
package tj.agroinform.distanceconsultation.model

class APIResponse {
    var status: Int? = null
    var message: String? = null
    var balance: Double = 0.0
    var can_call: String? = null
    var tarif: String? = null

    override fun toString(): String {
        return "APIResponse(status=$status, message=$message, balance=$balance, can_call=$can_call, tarif=$tarif)"
    }
}
