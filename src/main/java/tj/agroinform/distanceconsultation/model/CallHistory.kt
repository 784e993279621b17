/*
 * Record of one past call to a company, with Gson mapping snake_case JSON keys such as call_start
 * and call_end onto camelCase properties. It implements Serializable so it can go through Java
 * serialization.
 */
package tj.agroinform.distanceconsultation.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CallHistory() : Serializable {

    @SerializedName("company_id")
    var companyId: Int? = null
    @SerializedName("company_name")
    var companyName: String? = null
    @SerializedName("company_logo")
    var companyLogo: String? = null
    @SerializedName("duration")
    var duration: String? = null
    @SerializedName("call_start")
    var startDateTime: String? = null
    @SerializedName("call_end")
    var endDateTime: String? = null
    @SerializedName("tarif")
    var tarif: String? = null
    @SerializedName("amount")
    var amount: String? = null
    @SerializedName("call_type")
    var type: Int? = null

    /**
     * Delegates to the empty constructor so every property starts null, then copies each argument;
     * duration, tarif, amount and type must be non-null here, although the properties accept null.
     */
    constructor(
        company_id: Int?,
        company_name: String?,
        company_logo: String?,
        start_datetime: String?,
        end_datetime: String?,
        duration: String,
        tarif: String,
        amount: String,
        type: Int
    ) : this() {
        this.companyId = company_id
        this.companyName = company_name
        this.companyLogo = company_logo
        this.duration = duration
        this.startDateTime = start_datetime
        this.endDateTime = end_datetime
        this.tarif = tarif
        this.amount = amount
        this.type = type
    }

    /**
     * Delegates to Any.toString, so the result is the class name and hash code, with no field
     * values.
     */
    override fun toString(): String {
        return super.toString()
    }
}
