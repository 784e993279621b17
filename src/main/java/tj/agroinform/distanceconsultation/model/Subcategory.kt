/*
 * Describes one subcategory both as a row of the Room table subcategories and as a JSON object
 * read and written through Gson; each exposed property uses the same snake_case key in JSON and as
 * its column name.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "subcategories")
class Subcategory (
    @Expose
    @SerializedName("subcategory_id")
    @ColumnInfo(name = "subcategory_id")
    var subcategoryId: Int?,

    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String?,

    @Expose
    @SerializedName("language_id")
    @ColumnInfo(name = "language_id")
    var languageId: Int?,

    @Expose
    @SerializedName("category_id")
    @ColumnInfo(name = "category_id")
    var categoryId: Int?,

    @ColumnInfo(name = "company_quant")
    var companyQuant: Int? = null){

    @PrimaryKey
    var id: Int? = null

    /**
     * No-argument constructor: passes null for the four exposed values and leaves companyQuant at
     * its default null.
     */
    constructor() : this(null, null, null, null)

    override fun toString(): String {
        return "Subcategory(id=$id, subcategoryId=$subcategoryId, name=$name, languageId=$languageId, categoryId=$categoryId)"
    }
}
