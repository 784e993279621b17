/*
 * Declares the writes to company_sector, the link table that the company and category queries join
 * through: a single-row insert and a full wipe.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.CompanySector

@Dao
interface CompanySectorDao {

    @Insert
    fun insert(companySector: CompanySector)

    @Query("Delete from company_sector")
    fun deleteAll()
}
