/*
 * Holds one row of a Room query that joins a company with its oblast, country, category, company
 * sector, sector and subcategory, and turns part of it into a readable address.
 */
package tj.agroinform.distanceconsultation.model

import android.text.TextUtils
import androidx.room.Embedded

class CompanyFullInformation {
    /**
     * Each embedded object reads only columns carrying its prefix, so the query must alias them,
     * e.g. com_city for the company's city, keeping same-named columns of different tables apart.
     */
    @Embedded(prefix = "com_")
    var company: Company? = null

    @Embedded(prefix = "obl_")
    var oblast: Oblast? = null

    @Embedded(prefix = "coun_")
    var country: Country? = null

    @Embedded(prefix = "cat_")
    var category: Category? = null

    @Embedded(prefix = "com_sec_")
    var companySector: CompanySector? = null

    @Embedded(prefix = "sec_")
    var sector: Sector? = null

    @Embedded(prefix = "subcat_")
    var subcategory: Subcategory? = null

    /**
     * Joins the non-blank names in country, oblast, city order with ", ": country "A", blank
     * oblast and city "B" give "A, B", and all blank gives an empty string, never null.
     */
    fun fullAddress(): String? {
        val list: MutableList<String?> = ArrayList()
        if (!country?.name.isNullOrBlank()) {
            list.add(country?.name)
        }
        if (!oblast?.name.isNullOrBlank()) {
            list.add(oblast?.name)
        }
        if (!company?.city.isNullOrBlank()) {
            list.add(company?.city)
        }
        return TextUtils.join(", ", list)
    }
}
