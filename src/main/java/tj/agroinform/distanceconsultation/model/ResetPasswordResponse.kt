/*
 * Reply to a password reset request, holding a message and a status code.
 */
package tj.agroinform.distanceconsultation.model

class  ResetPasswordResponse {

    var message: String? = null
    var code: Int? = null

    override fun toString(): String {
        return "ResetPasswordResponse(message=$message, code=$code)"
    }


}
