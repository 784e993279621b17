/*
 * Describes one company as a Room row in the company table, as a Gson-mapped JSON object with
 * snake_case keys, and as a Serializable value. Properties marked @Ignore, namely the category and
 * subcategory id lists, the subcategory descriptions, sectorId and sector_category, live only in
 * memory and are never columns. The unannotated categoryList, categoryNameList and subcategoryList
 * are string columns instead, and no constructor here converts the lists into them.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Entity(tableName = "company")
class Company : Serializable {
    /**
     * Primary key with no JSON name or Expose; neither constructor sets it.
     */
    @PrimaryKey
    var id: Int? = null
    @SerializedName("company_id")
    @ColumnInfo(name = "company_id")
    @Expose
    var companyId: Int? = null
    @SerializedName("name")
    @ColumnInfo(name = "name")
    @Expose
    var name: String? = null
    @SerializedName("country_id")
    @ColumnInfo(name = "country_id")
    @Expose
    var countryId: Int? = null
    @SerializedName("oblast_id")
    @ColumnInfo(name = "oblast_id")
    @Expose
    var oblastId: Int? = null
    @SerializedName("city")
    @ColumnInfo(name = "city")
    @Expose
    var city: String? = null
    @SerializedName("phonenumber")
    @ColumnInfo(name = "phonenumber")
    @Expose
    var phoneNumber: String? = null
    /**
     * Without annotations, Room names the column categoryList and Gson reads a JSON key of the
     * same name; neither constructor assigns these three string fields.
     */
    var categoryList: String? = null
    var categoryNameList: String? = null
    var subcategoryList: String? = null
    /**
     * Tariff and rate values are kept as raw strings, so any arithmetic on them needs parsing
     * first; the long constructor sets none of audioTarif, dnevnayaStavka, minutnayaStavka,
     * videoTarif or dcStavka.
     */
    @SerializedName("audio_tarif")
    @ColumnInfo(name = "audio_tarif")
    @Expose
    var audioTarif: String? = null
    @SerializedName("dnevnaya_stavka")
    @ColumnInfo(name = "dnevnaya_stavka")
    @Expose
    var dnevnayaStavka: String? = null
    @SerializedName("minutnaya_stavka")
    @ColumnInfo(name = "minutnaya_stavka")
    @Expose
    var minutnayaStavka: String? = null
    @SerializedName("video_tarif")
    @ColumnInfo(name = "video_tarif")
    @Expose
    var videoTarif: String? = null
    @SerializedName("dc_stavka")
    @ColumnInfo(name = "dc_stavka")
    @Expose
    var dcStavka: String? = null

    @Ignore
    var categoryId: ArrayList<Int>? = null
    @Ignore
    var subcategoryId: ArrayList<Int>? = null
    @Ignore
    var subcategoryDescription: ArrayList<String>? = null
    @SerializedName("email")
    @ColumnInfo(name = "email")
    @Expose
    var email: String? = null
    @SerializedName("website")
    @ColumnInfo(name = "website")
    @Expose
    var website: String? = null
    @SerializedName("description")
    @ColumnInfo(name = "description")
    @Expose
    var description: String? = null
    @SerializedName("logo")
    @ColumnInfo(name = "logo")
    @Expose
    var logo: String? = null
    @SerializedName("language_id")
    @ColumnInfo(name = "language_id")
    @Expose
    var languageId: Int? = null
    @SerializedName("user_id")
    @ColumnInfo(name = "user_id")
    @Expose
    var userId: Int? = null
    /**
     * Nullable Float, so a missing rating stays null rather than 0.
     */
    @SerializedName("rating")
    @ColumnInfo(name = "rating")
    @Expose
    var rating: Float? = null
    @SerializedName("status")
    @ColumnInfo(name = "status")
    @Expose
    var status: Int? = null
    @SerializedName("created_at")
    @ColumnInfo(name = "created_at")
    @Expose
    var createdAt: String? = null
    /**
     * Not stored, so the sector survives only on the in-memory instance, unlike Category, where
     * sector_id is a column.
     */
    @Ignore
    var sectorId: Int? = null

    /**
     * Ignored by Room and set by neither constructor; Gson can fill it only from a JSON key named
     * sector_category.
     */
    @Ignore
    var sector_category: List<SectorCategory>? = null


    /**
     * Leaves every property null so Room or Gson can fill the instance field by field.
     */
    constructor() {
    }

    constructor(
        company_id: Int?,
        name: String?,
        country_id: Int?,
        oblast_id: Int?,
        city: String?,
        phonenumber: String?,
        sector_id: Int?,
        category_id: ArrayList<Int>?,
        subcategory_id: ArrayList<Int>?,
        subcategory_description: ArrayList<String>?,
        email: String?,
        website: String?,
        description: String?,
        logo: String?,
        language_id: Int?,
        user_id: Int?,
        rating: Float?,
        status: Int?,
        created_at: String?
    ) {
        this.companyId = company_id
        this.name = name
        this.countryId = country_id
        this.oblastId = oblast_id
        this.city = city
        this.phoneNumber = phonenumber
        this.sectorId = sector_id
        this.categoryId = category_id
        this.subcategoryId = subcategory_id
        this.subcategoryDescription = subcategory_description
        this.email = email
        this.website = website
        this.description = description
        this.logo = logo
        this.languageId = language_id
        this.userId = user_id
        this.rating = rating
        this.status = status
        this.createdAt = created_at
    }

    /**
     * Prints the columns together with the in-memory lists and sectorId, but leaves out the five
     * tariff fields and sector_category.
     */
    override fun toString(): String {
        return "Company(id=$id, companyId=$companyId, name=$name, countryId=$countryId, oblastId=$oblastId, city=$city, phoneNumber=$phoneNumber, categoryList=$categoryList, categoryNameList=$categoryNameList, subcategoryList=$subcategoryList, email=$email, website=$website, description=$description, logo=$logo, languageId=$languageId, userId=$userId, rating=$rating, status=$status, createdAt=$createdAt, categoryId=$categoryId, subcategoryId=$subcategoryId, subcategoryDescription=$subcategoryDescription, sectorId=$sectorId)"
    }
}
