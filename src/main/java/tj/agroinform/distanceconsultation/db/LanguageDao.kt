/*
 * Declares Room access to the languages table: insert one row, clear the table, and read all rows
 * ordered by their sort column.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Language

@Dao
interface LanguageDao {

    @Insert
    fun insert(language: Language)

    @Query("Delete from languages")
    fun deleteAll()

    @Query("SELECT * FROM languages ORDER BY sort")
    fun getAll(): List<Language>
}
