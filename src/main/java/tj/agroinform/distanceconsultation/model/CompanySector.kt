/*
 * Room entity and Gson model linking a company to a category, subcategory and sector in one
 * language, the row CompanyFullInformation embeds under the com_sec_ prefix.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "company_sector")
class CompanySector {

    @PrimaryKey
    var id: Int? = null

    @Expose
    @SerializedName("company_id")
    @ColumnInfo(name = "company_id")
    var companyId: Int? = null

    @Expose
    @SerializedName("category_id")
    @ColumnInfo(name = "category_id")
    var categoryId: Int? = null

    @Expose
    @SerializedName("subcategory_id")
    @ColumnInfo(name = "subcategory_id")
    var subcategoryId: Int? = null

    @Expose
    @SerializedName("subcategory_desc")
    @ColumnInfo(name = "subcategory_desc")
    var subcategoryDesc: String? = null

    @Expose
    @SerializedName("sector_id")
    @ColumnInfo(name = "sector_id")
    var sectorId: Int? = null

    /**
     * The JSON key and column both use a capital I, language_Id, unlike language_id in Country and
     * Sector, so both sides must spell it this way.
     */
    @Expose
    @SerializedName("language_Id")
    @ColumnInfo(name = "language_Id")
    var languageId: Int? = null


    constructor()

    constructor(company_id: Int?, category_id: Int?, subcategory_id: Int?,
                subcategory_desc: String?, sector_id: Int?, language_id: Int?) {
        this.companyId = company_id
        this.categoryId = category_id
        this.subcategoryId = subcategory_id
        this.subcategoryDesc = subcategory_desc
        this.sectorId = sector_id
        this.languageId = language_id
    }

    /**
     * Omits languageId from the printed text.
     */
    override fun toString(): String {
        return "CompanySector(id=$id, companyId=$companyId, categoryId=$categoryId, subcategoryId=$subcategoryId, subcategoryDesc=$subcategoryDesc, sectorId=$sectorId)"
    }
}
