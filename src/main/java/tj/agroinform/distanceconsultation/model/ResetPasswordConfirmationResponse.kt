/*
 * Reply to a password reset confirmation with a confirmation code, message and status code,
 * printed as PasswordRecovery.
 */
package tj.agroinform.distanceconsultation.model

class  ResetPasswordConfirmationResponse {

    var confirmation_code: Int? = null
    var message: String? = null
    var code: Int? = null

    override fun toString(): String {
        return "PasswordRecovery(confirmation_code=$confirmation_code, message=$message, code=$code)"
    }


}
