/*
 * Room entity and Gson model for a country name in one language, keyed locally by id with the
 * server country_id kept in its own column, embedded in CompanyFullInformation under the coun_
 * prefix.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "countries")
class Country {

    @PrimaryKey
    var id: Int? = null

    @Expose
    @SerializedName("country_id")
    @ColumnInfo(name = "country_id")
    var countryId: Int? = null

    @Expose
    @SerializedName("language_id")
    @ColumnInfo(name = "language_id")
    var languageId: Int? = null

    @ColumnInfo(name = "name")
    var name: String? = null

    @Expose
    @SerializedName("country_code")
    @ColumnInfo(name = "country_code")
    var countryCode: String? = null


    constructor()

    constructor(countryId: Int?, languageId: Int?, name: String?, countryCode: String?) {
        this.countryId = countryId
        this.languageId = languageId
        this.name = name
        this.countryCode = countryCode
    }

    override fun toString(): String {
        return "Country(id=$id, countryId=$countryId, languageId=$languageId, name=$name, countryCode=$countryCode)"
    }
}
