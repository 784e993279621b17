/*
 * Room entity and Gson model for an oblast name in one language, tied to a country by countryId
 * and embedded in CompanyFullInformation under obl_.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "oblasts")
class Oblast {

    /**
     * Local key kept apart from the server oblast_id; with only the default constructor, every
     * field is set after creation.
     */
    @PrimaryKey
    var id: Int? = null

    @Expose
    @SerializedName("oblast_id")
    @ColumnInfo(name = "oblast_id")
    var oblastId: Int? = null

    @Expose
    @SerializedName("country_id")
    @ColumnInfo(name = "country_id")
    var countryId: Int? = null

    @Expose
    @SerializedName("language_id")
    @ColumnInfo(name = "language_id")
    var languageId: Int? = null

    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String? = null

}
