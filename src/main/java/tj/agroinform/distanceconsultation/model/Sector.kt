/*
 * Room entity and Gson model for a sector name in one language, keyed locally by id with the
 * server sector_id kept apart, embedded in CompanyFullInformation under the sec_ prefix.
 */
package tj.agroinform.distanceconsultation.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity(tableName = "sector")
class Sector {

    @PrimaryKey
    var id: Int? = null

    @Expose
    @SerializedName("sector_id")
    @ColumnInfo(name = "sector_id")
    var sectorId: Int? = null

    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String? = null

    @Expose
    @SerializedName("language_id")
    @ColumnInfo(name = "language_id")
    var languageId: Int? = null

    constructor()

    /**
     * Leaves id null, so it stays unset until assigned or loaded from the table.
     */
    constructor(sectorId: Int?, name: String?, languageId: Int?) {
        this.sectorId = sectorId
        this.name = name
        this.languageId = languageId
    }

    override fun toString(): String {
        return "Sector(id=$id, sectorId=$sectorId, name=$name, languageId=$languageId)"
    }
}
