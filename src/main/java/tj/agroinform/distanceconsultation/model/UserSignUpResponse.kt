/*
 * Plain holder for a sign-up result: a message, a name and a token, each starting null.
 */
package tj.agroinform.distanceconsultation.model

class UserSignUpResponse {
    var message: String? = null
    var name: String? = null
    var token: String? = null
    override fun toString(): String {
        return "UserSignUpResponse(message=$message, token=$token, name=$name)"
    }
}
