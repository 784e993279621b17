/*
 * Declares Room access to the subcategories table. It can add a row, delete every row, and list
 * the subcategories of one category in one language, either with their stored company_quant or
 * with company_quant counted from company_sector.
 */
package tj.agroinform.distanceconsultation.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Subcategory

@Dao
interface SubcategoryDao {

    @Insert
    fun insert(subcategory: Subcategory)

    @Query("Delete from subcategories")
    fun deleteAll()

    @Query("SELECT * FROM subcategories WHERE category_id = :categoryId AND language_id = :langId")
    fun getSubcategoriesByCategoryId(categoryId: Int, langId: Int): List<Subcategory>

    /**
     * The left join keeps subcategories that have no company_sector link, and such rows get a
     * count of 0. A company linked more than once to the same subcategory_id is counted once.
     */
    @Query("SELECT subcategories.id, subcategories.subcategory_id, subcategories.name, subcategories.language_id, subcategories.category_id, count(DISTINCT company_sector.company_id) as company_quant FROM subcategories left join company_sector on company_sector.subcategory_id = subcategories.subcategory_id WHERE subcategories.category_id = :categoryId AND subcategories.language_id = :langId GROUP BY subcategories.id")
    fun getAllCompanyQuantByCategoryId(categoryId: Int, langId: Int): List<Subcategory>
}
