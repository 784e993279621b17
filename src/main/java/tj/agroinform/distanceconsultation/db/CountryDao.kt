/*
 * Declares Room access to the countries table: insert one row, clear the table, and read the rows
 * stored for one language id.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Country

@Dao
interface CountryDao {

    @Insert
    fun insert(country: Country)

    @Query("Delete from countries")
    fun deleteAll()

    @Query("SELECT * FROM countries WHERE language_id = :langId")
    fun getAll(langId: Int): List<Country>
}
