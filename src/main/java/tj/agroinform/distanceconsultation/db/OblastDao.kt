/*
 * Declares Room access to the oblasts table: insert, clear, read every row for all languages, or
 * read only the rows for one language id.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Oblast

@Dao
interface OblastDao {

    @Insert
    fun insert(oblast: Oblast)

    @Query("Delete from oblasts")
    fun deleteAll()

    @Query("SELECT * FROM oblasts")
    fun getAll(): List<Oblast>

    @Query("SELECT * FROM oblasts WHERE language_id = :languageId")
    fun getOblasts(languageId: Int): List<Oblast>
}
