/*
 * Gson body for a user's rating of a company, with a numeric rate and an optional comment, written
 * under snake_case keys.
 */
package tj.agroinform.distanceconsultation.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RateCompany {

    @Expose
    @SerializedName("company_id")
    var companyId: Int?=null

    @Expose
    @SerializedName("user_id")
    var userId: Int?=null

    @Expose
    @SerializedName("rate")
    var rate: Float?=null

    @Expose
    @SerializedName("comment")
    var comment: String?=null

    /**
     * The only constructor, so every instance is built with all four values, any of which may be
     * null.
     */
    constructor(companyId: Int?, userId: Int?, rate: Float?, comment: String?) {
        this.companyId = companyId
        this.userId = userId
        this.rate = rate
        this.comment = comment
    }

    override fun toString(): String {
        return "RateCompany(companyId=$companyId, userId=$userId, rate=$rate, comment=$comment)"
    }


}
