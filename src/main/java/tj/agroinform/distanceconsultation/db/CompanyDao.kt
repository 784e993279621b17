/*
 * Declares Room queries that read companies through their company_sector rows joined to localized
 * lookup tables. Both queries return LiveData, so observers receive a new result when the queried
 * tables change.
 */
package tj.agroinform.distanceconsultation.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanyFullInformation

@Dao
interface CompanyDao {

    @Insert
    fun insert(company: Company)

    @Query("Delete from company")
    fun deleteAll()

    /**
     * The query starts from company_sector, so a company is listed only if it has a row in the
     * given sector, and the WHERE on company.language_id drops rows with no company in that
     * language. Grouping per company makes group_concat join the category ids, names and
     * subcategory ids with commas; for example, sector rows with categories 3 and 8 give
     * categoryList "3,8". Companies come back highest rating first.
     */
    @Query("SELECT company.company_id, company.name, company.logo, group_concat(company_sector.category_id) as categoryList, group_concat(categories.name) as categoryNameList, group_concat(company_sector.subcategory_id) as subcategoryList, company.country_id, company.rating, company.created_at, company.user_id FROM company_sector left join company on company_sector.company_id=company.company_id left join categories on company_sector.category_id=categories.category_id AND categories.language_id=:lang WHERE company.language_id = :lang and company_sector.sector_id = :sectorId GROUP BY company_sector.company_id order by company.rating DESC ")
    fun getAll(lang: Int, sectorId: Int): LiveData<List<Company>>

    /**
     * Every lookup table is joined on the same language id. Columns carry prefixes such as com_,
     * coun_ and obl_ so that the several name columns stay apart in the result. Grouping by
     * company collapses its sector rows into one row and comma-joins subcategory descriptions,
     * category names and subcategory names. The WHERE on company.company_id means a company that
     * has no row in that language yields no result.
     */
    @Query("SELECT company.company_id as com_company_id, company.name as com_name, company.country_id as com_country_id, company.city as com_city, company.phonenumber as com_phonenumber, company.email as com_email, company.website as com_website, company.description as com_description, company.logo as com_logo, company.language_id as com_language_id, company.rating as com_rating, company.audio_tarif as com_audio_tarif, company.video_tarif as com_video_tarif, company.user_id as com_user_id, countries.country_id as coun_id, countries.name as coun_name, oblasts.oblast_id as obl_id, oblasts.name as obl_name, group_concat(company_sector.subcategory_desc) as com_sec_subcategory_desc, group_concat(categories.name) as cat_name, group_concat(subcategories.name) as subcat_name from company_sector left join company on (company.company_id = company_sector.company_id and company.language_id = :langId) left join countries on (company.country_id = countries.country_id AND countries.language_id = :langId) left join oblasts on (company.oblast_id = oblasts.oblast_id AND oblasts.language_id = :langId) left join categories on (company_sector.category_id = categories.category_id AND categories.language_id = :langId) left join subcategories on (company_sector.subcategory_id = subcategories.subcategory_id AND subcategories.language_id = :langId) where company.company_id=:companyId group by company_sector.company_id")
    fun companyFullInformationById(langId: Int, companyId: Int): LiveData<CompanyFullInformation>
}
