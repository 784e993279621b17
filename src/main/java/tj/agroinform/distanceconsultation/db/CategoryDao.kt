/*
 * Declares Room queries over the categories table, filtered by sector and language, including one
 * query that counts companies per category through company_sector.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Category

@Dao
interface CategoryDao {

    @Insert
    fun insert(category: Category)

    @Query("Delete from categories")
    fun deleteAll()

    @Query("SELECT * FROM categories WHERE sector_id = :sectorId AND language_id = :langId")
    fun getCategoriesBySectorId(sectorId: Int, langId: Int): List<Category>

    /**
     * The left join keeps categories that have no company_sector rows, and count gives 0 for them
     * because it skips the null company_id. DISTINCT counts a company once even when it has
     * several rows for the same category and sector.
     */
    @Query("SELECT categories.id, categories.category_id, categories.name, categories.language_id, categories.sector_id, count(DISTINCT company_sector.company_id) as company_quant FROM categories left join company_sector on company_sector.category_id = categories.category_id AND company_sector.sector_id = categories.sector_id WHERE categories.sector_id = :sectorId AND categories.language_id = :langId GROUP BY categories.id")
    fun getAllCompanyQuantBySector(sectorId: Int, langId: Int): List<Category>
}
