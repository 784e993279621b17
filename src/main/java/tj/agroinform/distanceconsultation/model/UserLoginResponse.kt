/*
 * Plain holder for a login result. It carries an error text together with token, contact fields,
 * user_id and access_token, and each of these starts null.
 */
package tj.agroinform.distanceconsultation.model

class UserLoginResponse {

    var error: String? = null
    var token: String? = null
    var email: String? = null
    var name: String? = null
    var phone: String? = null
    var user_id:Int?=null
    var access_token:String?=null

    override fun toString(): String {
        return "UserLoginResponse(error=$error, token=$token, email=$email, name=$name, phone=$phone, id=$user_id, access_token=$access_token)"
    }
}
