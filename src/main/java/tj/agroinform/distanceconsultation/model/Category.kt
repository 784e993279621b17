/*
 * Room entity for the categories table that Gson can also fill from JSON, with each column name
 * matching its JSON key.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "categories")
class Category() {
    /**
     * Primary key with no SerializedName or Expose, so Gson matches it only by the name id; no
     * constructor sets it.
     */
    @PrimaryKey
    var id: Int? = null
    @ColumnInfo(name = "category_id")
    @SerializedName("category_id")
    @Expose
    var categoryId: Int? = null
    @ColumnInfo(name = "name")
    @SerializedName("name")
    @Expose
    var name: String? = null
    @ColumnInfo(name = "language_id")
    @SerializedName("language_id")
    @Expose
    var languageId: Int? = null
    @ColumnInfo(name = "sector_id")
    @SerializedName("sector_id")
    @Expose
    var sectorId: Int? = null
    /**
     * Has no Expose or SerializedName; the constructor's optional last argument sets it and
     * defaults to null when left out.
     */
    @ColumnInfo(name = "company_quant")
    var companyQuant: Int? = null

    constructor(
        category_id: Int?,
        name: String?,
        language_id: Int?,
        sector_id: Int?,
        company_quant: Int? = null
    ) : this() {
        this.categoryId = category_id
        this.name = name
        this.languageId = language_id
        this.sectorId = sector_id
        this.companyQuant = company_quant
    }

    /**
     * Output leaves out companyQuant.
     */
    override fun toString(): String {
        return "Category(id=$id, categoryId=$categoryId, name=$name, languageId=$languageId, sectorId=$sectorId)"
    }
}
