/*
 * Declares Room access to the sector table: add one row, delete every row, and list the rows for
 * one language ordered by sector_id.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Sector

@Dao
interface SectorDao {

    @Insert
    fun insert(sector: Sector)

    @Query("Delete from sector")
    fun deleteAll()

    @Query("SELECT * FROM sector WHERE language_id = :langId ORDER BY sector_id")
    fun getAll(langId: Int): List<Sector>
}
