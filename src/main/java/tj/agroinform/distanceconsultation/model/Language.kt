/*
 * Room entity and Gson model for a selectable language, keyed directly by the server's
 * language_id.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "languages")
class Language {

    /**
     * Unlike Country or Sector, the server id is itself the primary key, so two languages with the
     * same language_id map to one row.
     */
    @Expose
    @SerializedName("language_id")
    @PrimaryKey
    var language_id: Int? = null

    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String? = null

    @Expose
    @SerializedName("lang_code")
    @ColumnInfo(name = "lang_code")
    var langCode: String? = null

    @Expose
    @SerializedName("sort")
    @ColumnInfo(name = "sort")
    var sort: Int? = null

    constructor()

    /**
     * Leaves langCode and sort null.
     */
    constructor(languageId: Int?, name: String?) {
        this.language_id = languageId
        this.name = name
    }

    override fun toString(): String {
        return "Language(language_id=$language_id, name=$name, langCode=$langCode, sort=$sort)"
    }
}
