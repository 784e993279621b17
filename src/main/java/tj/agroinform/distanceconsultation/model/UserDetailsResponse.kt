/*
 * Plain holder for user-details data: account fields plus a Company and a list of AppConfig
 * entries. Every property starts null and is filled in after construction.
 */
package tj.agroinform.distanceconsultation.model

class UserDetailsResponse {

    var name: String? = null
    var email: String? = null
    var phonenumber: String? = null
    var password: String? = null
    var company: Company? = null
    var access_token:String?=null
    var config: List<AppConfig>? = null
    var token: String? = null
    var id: Int? = null

    override fun toString(): String {
        return "UserDetailsResponse(name=$name, email=$email, phonenumber=$phonenumber, password=$password, company=$company, access_toke=$access_token)"
    }
}
