/*
 * Status code and message from a company request, printed by toString as AddCompanyResponse.
 */
package tj.agroinform.distanceconsultation.model

class CompanyResponse {
    var status: Int? = null
    var message: String? = null

    override fun toString(): String {
        return "AddCompanyResponse(status=$status, message=$message)"
    }
}
